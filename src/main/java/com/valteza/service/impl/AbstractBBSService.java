/*
 * Each method forwards to the call inherited from AbstractService, passing a result type, an
 * action name and any parameters as alternating name and value. post first builds that list
 * itself, adding the joined notify ids and each attachment's name and Base64 bytes. An IOException
 * while reading any attachment makes post return null before any request is sent.
 */
package com.valteza.service.impl;

import android.content.Context;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.valteza.api.bean.ListResult;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.bbs.ColumnListResult;
import com.valteza.api.bean.bbs.PostResult;
import com.valteza.service.BBSService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The community: columns, follows (collects of type 2), posts.
 */
public abstract class AbstractBBSService extends AbstractService implements BBSService {

	public static AbstractBBSService newInstance(Context context) {
		// The class is abstract, so each call creates an empty anonymous subclass.
		return new AbstractBBSService() {
		};
	}

	public ColumnListResult getColumn(int categoryId, int page, int size) {
		return call(ColumnListResult.class, "columns", "category", categoryId, "page", page, "size", size);
	}

	public ColumnListResult searchColumns(String key, int page, int size) {
		return call(ColumnListResult.class, "searchColumns", "key", key, "page", page, "size", size);
	}

	/** The current user's collects of one type; only the counts are read. */
	public ListResult<?> getCollect(int type, int page, int size) {
		// The raw ListResult.class gives entries without an element type.
		return call(ListResult.class, "collects", "type", type, "page", page, "size", size);
	}

	public ColumnListResult attentionColumn(int page, int size) {
		return call(ColumnListResult.class, "attentionColumns", "page", page, "size", size);
	}

	public Result collect(int id, int type, int relationId) {
		return call(Result.class, "collect", "id", id, "type", type, "relationId", relationId);
	}

	public Result cancelCollect(int id, int type, int relationId) {
		return call(Result.class, "cancelCollect", "id", id, "type", type, "relationId", relationId);
	}

	@Override
	public ColumnListResult getSendPostColumns() {
		return call(ColumnListResult.class, "sendPostColumns");
	}

	/**
	 * The attachments travel with the post, their bytes in Base64 as form values.
	 */
	@Override
	public PostResult post(int categoryId, String title, String content, String[] paths, String[] names, int[] atIds) {
		List<Object> params = new ArrayList<Object>();
		StringBuilder at = new StringBuilder();
		// The ids are comma-joined, so {3, 7} becomes "3,7". A null or empty array leaves the text
		// empty.
		for (int i = 0; atIds != null && i < atIds.length; i++) {
			at.append(i > 0 ? "," : "").append(atIds[i]);
		}
		params.add("category");
		params.add(categoryId);
		params.add("title");
		params.add(title);
		params.add("content");
		params.add(content);
		params.add("at");
		params.add(at);
		// The i-th attachment adds fileNamei and filei; two paths give fileName0, file0,
		// fileName1, file1. names must be at least as long as paths.
		for (int i = 0; paths != null && i < paths.length; i++) {
			try {
				params.add("fileName" + i);
				params.add(names[i]);
				params.add("file" + i);
				// NO_WRAP keeps the Base64 text on a single line, with no line breaks.
				params.add(Base64.encodeToString(readFile(paths[i]), Base64.NO_WRAP));
			} catch (IOException e) {
				return null;
			}
		}
		// toArray hands the built list to call as its parameter array.
		return call(PostResult.class, "post", params.toArray());
	}

	private static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		// The buffer is sized from the file's length at the moment it is read.
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			// A read can return fewer bytes than requested, so the loop continues until the buffer
			// is full or the stream ends.
			for (int off = 0, n; off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0;) {
				off += n;
			}
		} finally {
			// The stream is closed even when a read throws.
			in.close();
		}
		return bytes;
	}

	public PostResult getPost(int postId) {
		return call(PostResult.class, "postDetail", "id", postId);
	}

	/** The column's posts, newest first. */
	public ListResult<PostResult> getPosts(int columnId, int page, int size) {
		// A TypeToken keeps the PostResult element type, which ListResult.class would lose to
		// erasure.
		return call(new TypeToken<ListResult<PostResult>>() {
		}.getType(), "posts", "column", columnId, "page", page, "size", size);
	}
}
