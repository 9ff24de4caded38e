/*
 * Lets an unmarshalled object receive the JSONObject it was read from.
 */
package org.fennolor.other.platform.rpc;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.json.JSONObject;

public interface OTHERRPCOriginalObjectAware {
    @JsonIgnore
    void setOriginalJSON(final JSONObject originalJSON);
}
