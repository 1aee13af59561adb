/*
 * Selection listener for the secret-question spinner. A real choice stores the question text,
 * switches to the active icon and shows the response layout; position 0 undoes all three.
 */
package com.alnomex.evgenie.account;

import com.rey.material.widget.Spinner;
import com.alnomex.evgenie.app.R;

final class AccountAuthenticationAnimatedActivity$13
  implements Spinner.OnItemSelectedListener
{
  final AccountAuthenticationAnimatedActivity activity;
  /**
   * Indexed by spinner position, so this array must line up one-to-one with the spinner's entries,
   * including the placeholder at index 0.
   */
  final String[] questions;
  
  AccountAuthenticationAnimatedActivity$13(AccountAuthenticationAnimatedActivity activity, String[] questions)
  {
    this.activity = activity;
    this.questions = questions;
  }
  
  @Override
  public final void onItemSelected(Spinner parent, android.view.View view, int position, long id)
  {
    // Position 0 counts as "no question chosen". For example, choosing position 2 stores
    // questions[2], while going back to 0 nulls secretQuestion again.
    if (position != 0)
    {
      this.activity.registerQuestionImg.setImageResource(R.drawable.ic_register_question_active);
      this.activity.secretQuestion = this.questions[position];
      this.activity.responseLayout.setVisibility(0);
      return;
    }
    this.activity.secretQuestion = null;
    this.activity.registerQuestionImg.setImageResource(R.drawable.ic_register_question);
    this.activity.responseLayout.setVisibility(8);
  }
}
