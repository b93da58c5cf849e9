/*
 * Wraps a Person record with monthly and weekly ranking positions, filled either from a Retrofit
 * response in requestByID or from a JSON object in parsePersonData. Nearly every accessor reads or
 * writes a field of the held Person, so that object must exist before they run; only the two
 * positions live on the model itself. parsePersonData writes through the public setters, so a
 * subclass that overrides them sees every parsed value.
 */
package br.com.seldato.lynxly.models;

import br.com.seldato.lynxly.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class PersonModel {

	private static final String TAG = "PersonModel";

	/**
	 * TAG_POSITION_AND_SCORE selects which of the two JSON layouts parsePersonData reads.
	 */
	public static final String TAG_POSITION_AND_SCORE = "PositionAndScore";
	public static final String TAG_POSITION = "posicao";
	public static final String TAG_NAME = "nome";
	public static final String TAG_USERNAME = "login";
	public static final String TAG_SCORE = "score";
	public static final String TAG_RANKING = "ranking";
	public static final String TAG_QUOTE = "citacao";
	public static final String TAG_AVATAR_URL = "img_perfil";
	public static final String TAG_COVER_URL = "img_capa";
	public static final String TAG_IS_FOLLOWING = "following";
	public static final String TAG_FOLLOWERS_COUNT = "followers_count";
	public static final String TAG_FOLLOWING_COUNT = "following_count";
	public static final String TAG_IS_LIVE = "live";
	public static final String REQUEST_KEY_USER_ID = "usuario_id";
	public static final String REQUEST_KEY_FOLLOW_ID = "follow_id";
	public static final String REQUEST_KEY_PERSON_ID = "person_id";

	private int _weeklyPosition = 0;
	private int _monthlyPosition = 0;
	private int _followersCount;
	private int _followingCount;
	private boolean _isFollowing;
	private boolean _isLive;
	private Person _person;

	private List<PersonModel> _followers, _following;

	/**
	 * This constructor leaves the held Person null, so setPerson must be called before any
	 * accessor that reads it.
	 */
	public PersonModel() {
		_followers = new ArrayList<>();
		_following = new ArrayList<>();
	}

	public PersonModel(Person person) {
		new PersonModel();
		_person = person;
	}

	/**
	 * Starts from an empty Person and overwrites it from the JSON; absent keys become an empty
	 * string, zero or false, and no id is read.
	 */
	public PersonModel(JSONObject jsonData) {
		this(new Person());
		parsePersonData(jsonData);
	}

	/**
	 * The call runs synchronously on the calling thread, so it must run off Android's main thread.
	 * A non-successful HTTP status returns null, while network failures escape as IOException.
	 */
	public static PersonModel requestByID(String personId) throws IOException {
		PersonModel person = null;
		Response<Person> response = Application.getInstance().getService().requestById(personId).execute();
		if (response.isSuccessful()) {
			person = new PersonModel(response.body());
		}

		return person;
	}

	protected void setPerson(Person person){
		_person = person;
	}

	public long getId() {
		return _person.id;
	}

	public String getIdString() {
		return String.valueOf(getId());
	}

	public void setId(int id) {
		this._person.id = id;
	}

	public void setQuote(String quote) {
		_person.quote = quote;
	}

	public void setName(String name) {
		_person.name = name;
	}

	public String getAvatarUrl() {
		if (_person.avatarUrl != null && !_person.avatarUrl.equals("")) {
			if (!_person.avatarUrl.contains("https"))
				_person.avatarUrl = _person.avatarUrl.replace("http", "https");
		}
		return _person.avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		_person.avatarUrl = avatarUrl;
	}

	/**
	 * Applies the same https rewrite as getAvatarUrl and also stores the result back.
	 */
	public String getCoverUrl() {
		if (_person.coverUrl != null && !_person.coverUrl.equals("")) {
			if (!_person.coverUrl.contains("https"))
				_person.coverUrl = _person.coverUrl.replace("http", "https");
		}
		return _person.coverUrl;
	}

	public void setCoverUrl(String cover) {
		_person.coverUrl = cover;
	}

	public int getScore() {
		return _person.score;
	}

	public void setScore(int score) {
		_person.score = score;
	}

	public int getWeeklyPosition() {
		return this._weeklyPosition;
	}

	public void setWeeklyPosition(int position) {
		this._weeklyPosition = position;
	}

	public int getMonthlyPosition() {
		return _monthlyPosition;
	}

	public void setMonthlyPosition(int position) {
		_monthlyPosition = position;
	}

	public boolean getIsFollowing() {
		return _person.isFollowing;
	}

	public void setIsFollowing(boolean isFollowing) {
		this._person.isFollowing = isFollowing;
	}

	public int getFollowersCount() {
		return _person.followersCount;
	}

	public void setFollowersCount(int count) {
		this._person.followersCount = count;
	}

	public int getFollowingCount() {
		return _person.followingCount;
	}

	public void setFollowingCount(int count) {
		this._person.followingCount = count;
	}

	public boolean getIsLive() {
		return _person.isLive;
	}

	public void setIsLive(boolean isLive) {
		_person.isLive = isLive;
	}

	/**
	 * With a "PositionAndScore" object, the score comes from inside it and its "posicao" array
	 * holds entries tagged by ranking_id. Id 1 sets the monthly position and id 2 the weekly one;
	 * other ids are skipped, and a later entry with the same id overwrites an earlier one.
	 * Otherwise the score is read at top level and positions come from the "MENSAL" and "SEMANAL"
	 * objects under "ranking".
	 */
	protected void parsePersonData(JSONObject data) {
		int rankingId;
		
		setName(data.optString(PersonModel.TAG_NAME, ""));
		setQuote(data.optString(PersonModel.TAG_QUOTE, ""));
		setAvatarUrl(data.optString(PersonModel.TAG_AVATAR_URL, ""));
		setCoverUrl(data.optString(PersonModel.TAG_COVER_URL, ""));
		setFollowersCount(data.optInt(PersonModel.TAG_FOLLOWERS_COUNT, 0));
		setFollowingCount(data.optInt(PersonModel.TAG_FOLLOWING_COUNT, 0));
		setIsLive(data.optBoolean(PersonModel.TAG_IS_LIVE, false));

		if (data.has(TAG_POSITION_AND_SCORE)) {
			setScore(data.optJSONObject(TAG_POSITION_AND_SCORE).optInt(
					PersonModel.TAG_SCORE, 0));
			JSONArray posArray = data
					.optJSONObject(TAG_POSITION_AND_SCORE)
					.optJSONArray(PersonModel.TAG_POSITION);

			if (posArray != null) {
				for (int i = 0; i < posArray.length(); i++) {
					JSONObject posObject = posArray.optJSONObject(i);
					if (posObject != null) {
						// For example, {"ranking_id": 2, "posicao": 5} sets the weekly position to
						// 5, while a missing ranking_id reads as 0 and matches neither branch.
						rankingId = posObject.optInt("ranking_id", 0);
						// Ranking MENSAL
						if (rankingId == 1) {
							setMonthlyPosition(posObject.optInt(
									PersonModel.TAG_POSITION, 0));
							// Ranking SEMANAL
						} else if (rankingId == 2) {
							setWeeklyPosition(posObject.optInt(
									PersonModel.TAG_POSITION, 0));
						}
					}
				}
			}
		} else {
			setScore(data.optInt(TAG_SCORE, 0));
			JSONObject jsonRanking = data.optJSONObject(TAG_RANKING);
			if (jsonRanking != null) {
				if (jsonRanking.has("MENSAL")) {
					setMonthlyPosition(jsonRanking.optJSONObject("MENSAL")
							.optInt(TAG_POSITION, 0));
				}
				if (jsonRanking.has("SEMANAL")) {
					setWeeklyPosition(jsonRanking.optJSONObject("SEMANAL")
							.optInt(TAG_POSITION, 0));
				}
			}
		}
	}
}
