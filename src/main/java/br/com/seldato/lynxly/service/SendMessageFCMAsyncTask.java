package br.com.seldato.lynxly.service;

import android.os.AsyncTask;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.net.RetroClient;
import br.com.seldato.lynxly.presentation.activities.BaseActivity;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.presentation.fragments.DirectChatFragment;
import br.com.seldato.lynxly.presentation.fragments.DirectChatSelectPeopleFragment;
import br.com.seldato.lynxly.vo.ConversationDirectChatVO;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * Sends one push with the text to every other person of the open conversation, with the sender's
 * name under data "nome" so LynxFirebaseMessagingService routes it as a direct message. The
 * people are those picked in DirectChatSelectPeopleFragment for a new conversation, otherwise the
 * ids of the conversation named by DirectChatFragment.channelSelect. Each one's device token is
 * read from GET users/{id}; people without one are skipped.
 */
public class SendMessageFCMAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private String text;
    private String senderName;
    private List<String> listUserIds = new ArrayList<>();

    /**
     * Must be built on the main thread: the recipients are read here from lists the screens
     * change.
     */
    public SendMessageFCMAsyncTask(String text) {
        this.text = text;

        Person sender = Application.getInstance().getLoggedUser().getPerson();
        senderName = sender.name != null ? sender.name : sender.username;

        BaseActivity current = ApplicationModel.getInstance().getCurrentActivity();
        if (current instanceof DirectChatActivity && ((DirectChatActivity) current).newConversation) {
            for (Person person : DirectChatSelectPeopleFragment.listSelectPerson) {
                addUserId(String.valueOf(person.id));
            }
        } else if (DirectChatFragment.channelSelect != null) {
            for (ConversationDirectChatVO conversation : Application.getInstance().listConversationDirectChatVOsApplications) {
                if (DirectChatFragment.channelSelect.equals(conversation.channels) && conversation.listUserIds != null) {
                    for (Object id : conversation.listUserIds) {
                        addUserId(String.valueOf(id));
                    }
                }
            }
        }
        listUserIds.remove(String.valueOf(sender.id));
    }

    private void addUserId(String id) {
        if (!listUserIds.contains(id)) {
            listUserIds.add(id);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (String id : listUserIds) {
            try {
                Response<Person> response = Application.getInstance().getService().requestById(id).execute();
                Person person = response.isSuccessful() ? response.body() : null;
                if (person == null || person.codigoAparelho == null || person.codigoAparelho.equals("")) {
                    continue;
                }

                JsonObject notification = new JsonObject();
                notification.addProperty("body", text);
                JsonObject data = new JsonObject();
                data.addProperty("nome", senderName);
                JsonObject message = new JsonObject();
                message.addProperty("to", person.codigoAparelho);
                message.add("notification", notification);
                message.add("data", data);

                RetroClient.getApiService().sendMessage(RequestBody.create(JSON, message.toString())).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
