/*
 * User profile mapped from JSON by Gson, also listed as a local database domain class and read
 * back by id through PersonDaoImpl. Several Java names differ from their JSON keys, so renaming a
 * field keeps the mapping while changing a SerializedName value breaks it.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Person {

    @SerializedName("id")
    public long id;

    @SerializedName("nome")
    public String name;

    @SerializedName("login")
    public String username;

    /**
     * Filled from the slug key, not from a separate suggestion field.
     */
    @SerializedName("slug")
    public String suggestedUsername;

    @SerializedName("email")
    public String email;

    @SerializedName("codigo_aparelho")
    public String codigoAparelho;

    @SerializedName("level")
    public int level;

    @SerializedName("img_perfil")
    public String avatarUrl;

    @SerializedName("img_capa")
    public String coverUrl;

    @SerializedName("citacao")
    public String quote;

    /**
     * Nested JSON object parsed into a RankingModel; it stays null when the key is absent.
     */
    @SerializedName("ranking")
    public RankingModel ranking;

    @SerializedName("following")
    public boolean isFollowing;

    @SerializedName("following_count")
    public int followingCount;

    @SerializedName("followers_count")
    public int followersCount;

    @SerializedName("streams_count")
    public int streamCount;

    @SerializedName("blocked_me")
    public boolean blockedMe;

    @SerializedName("is_blocked")
    public boolean isBlocked;

    @SerializedName("live")
    public boolean isLive;

    /**
     * The two achievement lists come from different keys; either is null when its key is missing.
     */
    @SerializedName("achievement")
    public List<AchievementModel> achievementsModels;

    @SerializedName("new_achievement")
    public List<AchievementModel> newListAchievementsModels;

    @SerializedName("status")
    public boolean status;

    @SerializedName("score")
    public int score;

    /**
     * Kept under their JSON spellings; a missing number stays zero.
     */
    @SerializedName("xpForCurLevel")
    public int xpForCurLevel;

    @SerializedName("xpForNextLevel")
    public int xpForNextLevel;

    @SerializedName("email_pagamento")
    public String emailPaypal;

    @SerializedName("texto_pagamento")
    public String textBenDonation;

    @SerializedName("interesses")
    public List<InterestModel> listInterestModels;

    /**
     * Read from the termo key, and false when that key is missing.
     */
    @SerializedName("termo")
    public boolean term;


}
