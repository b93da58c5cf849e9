/*
 * Shows a blocked person row and asks for confirmation before unblocking when the row's
 * relative_user_blocked area is tapped. The constructor caches the name and avatar views and keeps
 * the person list and adapter it is given. callConfirmationUnlock reads the person at the holder's
 * current adapter position from that list. Its positive button starts
 * PersonBlockedAsyncTask.UnlockUserTask with that position, the adapter and the person's id.
 */
package br.com.seldato.lynxly.presentation.holders;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.adapters.BlockedAdapter;
import br.com.seldato.lynxly.service.PersonBlockedAsyncTask;

import java.util.List;

public class BlockedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView txtName;

    public ImageView imgUser;

    /**
     * Indexed by getAdapterPosition(), so it must be in the same order as the rows the adapter
     * shows.
     */
    private List<Person> listPerson;

    private BlockedAdapter blockedAdapter;

    public BlockedViewHolder(View itemView, List<Person> listPerson, BlockedAdapter blockedAdapter) {
        super(itemView);
        this.txtName = (TextView) itemView.findViewById(R.id.txt_name);
        this.imgUser = (ImageView) itemView.findViewById(R.id.img_user_avatar_blocked);
        itemView.findViewById(R.id.relative_user_blocked).setOnClickListener(this);

        this.listPerson = listPerson;
        this.blockedAdapter = blockedAdapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The constructor registers this listener only on relative_user_blocked, so this is
            // the one case it needs to handle.
            case R.id.relative_user_blocked : callConfirmationUnlock();
                                              break;
        }
    }

    private void callConfirmationUnlock() {
        //ALERT DIALOG
        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext(),
                R.style.Base_Theme_AppCompat_Light_Dialog);
        // The prompt names the person with an @ before the username, taken at the position the row
        // holds when the dialog opens.
        builder.setMessage("Tem certeza que deseja desbloquear ? " + "@" + this.listPerson.get(getAdapterPosition()).username);
        builder.setPositiveButton("Desbloquear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    //TASK
                    PersonBlockedAsyncTask.UnlockUserTask unlockUserTask = new PersonBlockedAsyncTask.UnlockUserTask(getAdapterPosition(), blockedAdapter);
                    unlockUserTask.execute(String.valueOf(listPerson.get(getAdapterPosition()).id));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A null listener makes Cancel just dismiss the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

}
