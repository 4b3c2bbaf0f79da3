/*
 * A reply carrying one resource's details in data.
 */
package com.valteza.api.bean.resource;

import com.valteza.api.bean.Result;

public class ResourceResult extends Result {
	public ResourceItemBean data;
}
