/*
 * Holds Gson-parsed invite data: the user's own invite code and the users invited with it, each
 * with an id, a nickname, an avatar and reward text.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetInviteCodeResult {

    @SerializedName("invite_code")
    public String inviteCode;

    @SerializedName("invite_user_list")
    public List<InviteUser> inviteUserList;

    public class InviteUser {

        @SerializedName("id")
        public int id;

        @SerializedName("nickname")
        public String nickName;

        @SerializedName("head_pic")
        public String headPic;

        /**
         * The reward is held as text, not as a number.
         */
        @SerializedName("invite_reward") //邀请奖励
        public String inviteReward;

    }

}
