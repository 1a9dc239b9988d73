/*
 * Gson model for a reply whose JSON object carries one boolean under the key
 * CreateUserSessionDetailResult; the getter returns whatever deserialization wrote into the field.
 */
package com.valvora.ati.fr2.data.model.api.quiz.sync_status;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateUserSessionDetailResponse {

    @SerializedName("CreateUserSessionDetailResult")
    @Expose
    private Boolean createUserSessionDetailResult;

    public Boolean getCreateUserSessionDetailResult() {
        return createUserSessionDetailResult;
    }

    public void setCreateUserSessionDetailResult(Boolean createUserSessionDetailResult) {
        this.createUserSessionDetailResult = createUserSessionDetailResult;
    }

}
