package com.alnomex.evgenie.vote;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alnomex.evgenie.EvFragmentActivity;
import com.alnomex.evgenie.app.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *         This is the detail for the voting component which allow users to send a
 *         new question or reply to the question with an answer.
 * 
 */
public class VoteDetailActivity extends EvFragmentActivity
{
	// class logger
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(VoteDetailActivity.class);

	private boolean newQuestion;

	/**
	 * Create Vote Detail Activity
	 * 
	 * 
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// the extra distinguishes between replying to a vote and creating a new question
		newQuestion = getIntent().getExtras().getBoolean("com.alnomex.evgenie.vote.KEY_NEW_QUESTION", true);

		// The extra defaults to true, so an intent without it opens the new-question layout;
		// getExtras() returning null would throw here.
		if (newQuestion)
		{
			// The views looked up below exist only in the question layout, so the lookups must
			// stay inside this branch.
			setContentView(R.layout.contribution_vote_question_layout);

			// The cast assumes saveBtn is a Button in the question layout; a different view type
			// throws ClassCastException.
			final Button saveBtn = (Button) findViewById(R.id.saveBtn);
			// the input views are looked up but not used yet
			findViewById(R.id.questionEdt);
			findViewById(R.id.rdBtnSingle);
			findViewById(R.id.rdBtnMulti);
			final ImageView addAnswersImg = (ImageView) findViewById(R.id.addAnswersImg);

			// ----------------------------------------------------------
			saveBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// no action yet
				}

			});

			addAnswersImg.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(final View v)
				{
					// no action yet
				}
			});
		}
		else
		{
			// The reply layout gets no lookups or listeners here.
			setContentView(R.layout.contribution_vote_reply_layout);
		}
	}
}
