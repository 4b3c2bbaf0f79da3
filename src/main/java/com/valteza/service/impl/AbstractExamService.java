/*
 * Fetches exam lists and rank pages through the inherited call, which returns null when the server
 * can't be reached, and keeps answer batches in a local SQLite database. The database has two
 * tables: answer_batch holds one row per batch, tied to a user, paper and paper number, and
 * sync_task holds info strings that point at a batch. Batches are scoped to the current user's id,
 * which is -1 when no one is logged in. createAnswerbatch returns the new batch number;
 * getAllAnswerbatches, getAnswerRecord and getSyncTaskInfo read that number back.
 */
package com.valteza.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valteza.api.bean.exam.ExamListResult;
import com.valteza.api.bean.exam.ResultRankListResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Exams from the server; a user's answer batches of a paper and their pending sync tasks are
 * local records.
 */
public abstract class AbstractExamService extends AbstractService {
	/**
	 * Opened lazily: the database file and both tables are created by onCreate the first time
	 * getReadableDatabase or getWritableDatabase runs.
	 */
	private final SQLiteOpenHelper records;

	protected AbstractExamService(Context context) {
		records = new SQLiteOpenHelper(context, "exam_records.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// batch is an alias of the rowid, so the id that insert returns is the batch
				// number; isHistory starts at 0, so a new batch reads as not handed in.
				db.execSQL("CREATE TABLE answer_batch (batch INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, paperId INTEGER, paperNum INTEGER, isHistory INTEGER DEFAULT 0)");
				// Each task row points at an answer_batch by its batch value, and its id keeps the
				// tasks in the order they were added.
				db.execSQL("CREATE TABLE sync_task (id INTEGER PRIMARY KEY AUTOINCREMENT, batch INTEGER, info TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Passes the application context, so the helper and its database hold no reference to the
	 * caller's activity.
	 */
	public static AbstractExamService newInstance(Context context) {
		return new AbstractExamService(context.getApplicationContext()) {
		};
	}

	public ExamListResult getExams(int categoryId, int page, int size) {
		// Yields null when the server can't be reached, since call passes on the null from
		// request.
		return call(ExamListResult.class, "exams", "category", categoryId, "page", page, "size", size);
	}

	/** page -1 is the page that holds the current user. */
	public ResultRankListResult getExamDenseRank(int paperId, int paperNum, int counter, int page, int size) {
		return call(ResultRankListResult.class, "rank", "paperId", paperId, "paperNum", paperNum, "counter", counter, "page", page, "size", size);
	}

	/**
	 * -1 stands for no logged-in user, so batches made while logged out are stored and listed
	 * under -1.
	 */
	private int userId() {
		return getCurrentUser() == null ? -1 : getCurrentUser().userId;
	}

	/** The current user's answer batches of the paper, oldest first. */
	public int[] getAllAnswerbatches(int paperId, int paperNum) {
		Cursor cursor = records.getReadableDatabase().rawQuery("SELECT batch FROM answer_batch WHERE userId = ? AND paperId = ? AND paperNum = ? ORDER BY batch",
				new String[] { String.valueOf(userId()), String.valueOf(paperId), String.valueOf(paperNum) });
		// The array is sized from the row count before reading, so three matching rows give an
		// int[3] filled in batch order.
		int[] batches = new int[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			batches[i] = cursor.getInt(0);
		}
		cursor.close();
		return batches;
	}

	/** Starts a new answer batch of the paper for the current user. */
	public int createAnswerbatch(int paperId, int paperNum) {
		ContentValues values = new ContentValues();
		values.put("userId", userId());
		values.put("paperId", paperId);
		values.put("paperNum", paperNum);
		// insert returns the new row id, which is the batch, or -1 if the insert fails; the long
		// is narrowed to int.
		return (int) records.getWritableDatabase().insert("answer_batch", null, values);
	}

	/** null when there is no such batch. */
	public AnswerRecord getAnswerRecord(int batch) {
		Cursor cursor = records.getReadableDatabase().rawQuery("SELECT paperId, paperNum, isHistory FROM answer_batch WHERE batch = ?",
				new String[] { String.valueOf(batch) });
		AnswerRecord record = null;
		// batch is the primary key, so at most one row matches and only the first is read.
		if (cursor.moveToFirst()) {
			record = new AnswerRecord();
			record.batch = batch;
			record.paperId = cursor.getInt(0);
			record.paperNum = cursor.getInt(1);
			// Any stored value other than 1 reads as false.
			record.isHistory = cursor.getInt(2) == 1;
		}
		cursor.close();
		return record;
	}

	/** The batch's sync tasks not yet sent. */
	public List<String> getSyncTaskInfo(int batch) {
		// Returns an empty list when the batch has no tasks.
		Cursor cursor = records.getReadableDatabase().rawQuery("SELECT info FROM sync_task WHERE batch = ? ORDER BY id",
				new String[] { String.valueOf(batch) });
		List<String> tasks = new ArrayList<String>();
		while (cursor.moveToNext()) {
			tasks.add(cursor.getString(0));
		}
		cursor.close();
		return tasks;
	}

	public static class AnswerRecord {
		public int batch;
		public int paperId;
		public int paperNum;
		/** true once the batch was handed in. */
		public boolean isHistory;
	}
}
