/*
 * DataParam that starts with its api entry set to the given name.
 */
package com.brisanix.restful;

import android.support.annotation.NonNull;

import com.brisanix.storage.DataParam;

public class RestDataParam extends DataParam{
	public RestDataParam(@NonNull String api){
		put("api", api);
	}
}
