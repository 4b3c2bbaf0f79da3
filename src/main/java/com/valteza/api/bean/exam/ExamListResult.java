/*
 * A page of exam papers, each item carrying the paper's id, number and name, nested under Exam.
 */
package com.valteza.api.bean.exam;

import com.valteza.api.bean.ListResult;

public class ExamListResult extends ListResult<ExamListResult.Exam.Item> {

	public static class Exam {

		public static class Item {
			public int examinationPaperId;
			public int examinationPaperNum;
			public String name;
		}
	}
}
