/*
 * Shows one answer batch of an exam paper, taken from the paperId, paperNum and batch arguments.
 * When batch is -1, onCreate asks the exam service to create a batch and writes the new batch
 * number back into the arguments. The view is a single text line that formats the three numbers.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.machine.R;
import com.valteza.service.impl.AbstractExamService;

/** An exam paper's answer batch: batch -1 starts a new local batch, any other is resumed. */
public class ExamFragment extends Fragment {
	private final static String PAPERID = "paperId";
	private final static String PAPERNUM = "paperNum";
	private final static String BATCH = "batch";

	/**
	 * Passing -1 as the batch asks for a new batch to be created.
	 */
	public static Bundle getBundle(int paperId, int paperNum, int batch) {
		Bundle bundle = new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(BATCH, batch);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// createAnswerbatch runs synchronously on the main thread during onCreate.
		if (args.getInt(BATCH) == -1) {
			// Kept in the arguments so a recreated fragment resumes the same batch.
			args.putInt(BATCH, AbstractExamService.newInstance(getActivity())
					.createAnswerbatch(args.getInt(PAPERID), args.getInt(PAPERNUM)));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		TextView textView = new TextView(getActivity());
		// The three ints fill the exam_batch format in this order. For example, paper 12, number 3
		// and batch 45 are formatted as 12, 3, 45.
		textView.setText(getString(R.string.exam_batch, args.getInt(PAPERID),
				args.getInt(PAPERNUM), args.getInt(BATCH)));
		return textView;
	}
}
