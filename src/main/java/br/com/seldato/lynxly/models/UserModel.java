/*
 * Extends PersonModel for the app's own account. Static methods run login, session check, social
 * login and registration as synchronous service calls and wrap a successful body in a new
 * UserModel. Its constructor starts a token update and either stores the person locally or makes
 * it the application user. Failures return null, and password login and registration also post a
 * UserEvent with the server message.
 */
package br.com.seldato.lynxly.models;

import android.graphics.Bitmap;
import android.text.TextUtils;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.api.APIGenericResponse;
import br.com.seldato.lynxly.dao.PersonDao;
import br.com.seldato.lynxly.dao.impl.PersonDaoImpl;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;
import br.com.seldato.lynxly.receivers.CDCInstanceIDService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class UserModel extends PersonModel {

	private static final String TAG = "UserModel";
	public static final String TAG_EMAIL = "email";
	public static final String TAG_PASSWORD = "senha";
	private Bitmap _userAvatar;
	private Bitmap _userCover;
	private Person person;

	public UserModel() {
		super();
	}

	/**
	 * Every successful login or registration path builds the user here, so each starts a token
	 * update for the person's id. A person with a username is saved to the local database; one
	 * without is set as the application user instead.
	 */
	public UserModel(Person person) {
		super(person);
		this.person = person;
		// Atualiza o gcmToken
		new CDCInstanceIDService.UpdateTokenNotification(person.id).execute();
		if (person.username != null) {
			insertPersonDb(person);
		}else {
			Application.getInstance().setUser(this);
		}
	}

	public Person getPerson() {
		return person;
	}

	/**
	 * Looks the person up by id first, so the same id is not inserted twice. Any exception is
	 * printed and swallowed, and the caller never learns of a failed insert.
	 */
	public void insertPersonDb(Person person){
		PersonDao personDao = new PersonDaoImpl();
		try {
			if (personDao.findPersonById(String.valueOf(person.id)) == null)
				personDao.insertPerson(person);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Autentica o usuário
	 * 
	 * @param email
	 * @param password
	 * @return
	 */
	public static UserModel authenticateUser(final String email, final String password) throws Exception {
		UserModel user = null;

		if (email == null || email.equals("") || password == null || password.equals("")) {
			// Tenta verificar se existe alguma session
			Response<Person> response = Application.getInstance().getService().logged().execute();
			// A 204 reply is successful yet carries no session, so it is treated as none and null
			// is returned.
			if (response.isSuccessful() && response.code() != 204) {
				user = new UserModel(response.body());
			}
		} else {
			// Tenta autenticar o usuario
			Response<Person> response = Application.getInstance().getService().loginLynx(email, password).execute();
			if (response.isSuccessful()) {
				user = new UserModel(response.body());
			} else {
				// A failed login posts "authenticateFail" with the server's message and still
				// returns null; exceptions from the request itself propagate.
				APIGenericResponse error = Application.parseApiError(response.errorBody());

				Map<String, String> data = new HashMap<>();
				data.put("message", error.message);

				BusProvider.getInstance().post(new UserEvent("authenticateFail", data));
			}
		}
		return user;
	}

	public static UserModel socialLogin(String type, String token, String tokenSecret) throws IOException {
		UserModel user = null;

		Response<Person> response = Application.getInstance().getService().loginSocial(type, token, tokenSecret).execute();
		if (response.isSuccessful()) {
			user = new UserModel(response.body());
		}

		return user;
	}

	/**
	 * Sends no request and only posts the credentials on the bus under the email and senha keys.
	 */
	public static void startRegistration(String email, String password) {
		Map<String, String> data = new HashMap<>();
		data.put(TAG_EMAIL, email);
		data.put(TAG_PASSWORD, password);
		BusProvider.getInstance().post(new UserEvent("startRegistration", data));
	}

	public static UserModel registerLynxAccount(String name, String email, String username, String password) throws IOException {
		UserModel user = null;

		Response<Person> response = Application.getInstance().getService().createLynxAccount(name, email, username, password).execute();
		if (response.isSuccessful()) {
			user = new UserModel(response.body());
		} else {
			APIGenericResponse error = Application.parseApiError(response.errorBody());
			Map<String, String> data = new HashMap<>();
			data.put("message", error.message);

			BusProvider.getInstance().post(new UserEvent("fail", data));
		}

		return user;
	}

	public String getSuggestedUsername() {
		return "";
	}

	public String getEmail() {
		return "";
	}

	@Override
	public void setAvatarUrl(String url) {
		// The comparison uses getAvatarUrl, which may have rewritten the stored URL to https; only
		// a differing value clears the cached bitmap and is stored.
		if (!TextUtils.equals(getAvatarUrl(), url)) {
			_userAvatar = null;
			super.setAvatarUrl(url);
		}
	}

	@Override
	public void setCoverUrl(String url) {
		if (!TextUtils.equals(getCoverUrl(), url)) {
			_userCover = null;
			super.setCoverUrl(url);
		}
	}

	public void logout() {

		try {
			Response<APIGenericResponse> response = Application.getInstance().getService().logout().execute();
			// Only a successful response clears the application user and sets the logout flag. An
			// error status or IOException leaves the user set, and the exception is printed, not
			// thrown.
			if (response.isSuccessful()) {
				Application.getInstance().setUser(null);
				Application.getInstance().logout = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
