/*
 * Names a page of columns as a concrete type of the generic list result.
 */
package com.valteza.api.bean.bbs;

import com.valteza.api.bean.ListResult;

public class ColumnListResult extends ListResult<ColumnBean> {
}
