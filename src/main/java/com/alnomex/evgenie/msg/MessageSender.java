/*
 * Starts SMS and email composition for one event, and optionally one participant, from either an
 * Activity host or a Fragment host. Every send path checks the activity field first and otherwise
 * uses the fragment, so one of the two must be set. The pick methods load the stored templates
 * from DataAccess and show a single-choice dialog. A choice, the empty-message button, or an empty
 * template store then leads into sendSmsWithTemplate or sendEmailWithTemplate. Those calls either
 * open a messaging app directly or start MessageParamBinderActivityV2 for a result, with request
 * code 20000 for SMS or 20001 for email.
 */
package com.alnomex.evgenie.msg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.msg.template.MessageTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements algorithms for sending messages to recipients
 */
class MessageSender {
  private static final Logger log = LoggerFactory.getLogger(MessageSender.class);

  /**
   * Each constructor sets only one of these two hosts. Every method tests activity first and falls
   * back to fragment, so a sender built from a Fragment uses the fragment's activity for contexts
   * and dialogs.
   */
  private Fragment fragment;
  private Activity activity;

  /**
   * Null when built with the two-argument Fragment constructor; the template paths then pass an
   * empty participant name.
   */
  private AddressBookPersonEntry participant;
  /**
   * Its id is read on every template path, so a null event fails there: the SMS path catches it
   * and shows the toast, while the email path lets it propagate.
   */
  private EvEvent event;

  public MessageSender(Fragment fragment, EvEvent event, AddressBookPersonEntry participant) {
    this.fragment = fragment;
    this.event = event;
    this.participant = participant;
  }

  public MessageSender(Activity activity, EvEvent event, AddressBookPersonEntry participant) {
    this.activity = activity;
    this.event = event;
    this.participant = participant;
  }

  /**
   * Leaves participant and activity null, so every call goes through the fragment.
   */
  public MessageSender(Fragment fragment, EvEvent event) {
    this.fragment = fragment;
    this.event = event;
  }

  /**
   * Opens an SMS app through ACTION_VIEW on an "sms:" URI, with the text in the "sms_body" extra.
   * If no app accepts the intent, it logs the error and shows the cannot-send toast instead of
   * letting the exception escape.
   */
  public final void sendSms(String phoneNumber, String messageBody) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.setData(Uri.parse("sms:" + phoneNumber));
    intent.putExtra("sms_body", messageBody);
    try {
      if (this.activity != null) {
        this.activity.startActivity(intent);
      }
      else {
        this.fragment.startActivity(intent);
      }
    }
    catch (ActivityNotFoundException ex) {
      log.error(ex.getMessage(), ex);
      showCantSendSms();
    }
  }

  /**
   * Tells the user that no app could take the SMS, on the activity or the fragment's activity.
   */
  private void showCantSendSms() {
    if (this.activity != null) {
      Toast.makeText(this.activity, this.activity.getResources().getString(R.string.toast_cant_send_sms), Toast.LENGTH_LONG).show();
    }
    else {
      Toast.makeText(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.toast_cant_send_sms), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * With a null template this opens the SMS app on all numbers at once. With a template it starts
   * the parameter binder for a result, and the binder receives the joined numbers. Any exception
   * on either path is logged and ends in the cannot-send toast.
   */
  public final void sendSmsWithTemplate(List<String> phoneNumbers, MessageTemplate messageTemplate) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // Joins the numbers with ";" and no separator before the first, e.g. ["111", "222"] gives
      // "111;222" and a single number stays as is; an empty list gives "".
      String phones = "";
      for (int i = 0; i < phoneNumbers.size(); i++) {
        if (i > 0) {
          phones = phones + ";";
        }
        phones = phones + phoneNumbers.get(i);
      }
      intent.setData(Uri.parse("smsto:" + phones));
      // A non-null template replaces the smsto intent with an explicit intent for the binder
      // activity, so the data URI above is used only on the no-template path.
      if (messageTemplate != null) {
        if (this.activity != null) {
          intent = new Intent(this.activity, MessageParamBinderActivityV2.class);
        }
        else {
          intent = new Intent(this.fragment.getActivity(), MessageParamBinderActivityV2.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.alnomex.evgenie.EXTRA_TEMPLATE", messageTemplate);
        bundle.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
        if (participant != null) {
          bundle.putString("com.alnomex.evgenie.EXTRA_PARTICIPANT_NAME", participant.getName());
        }
        else {
          // The binder always gets this extra, so when there is no participant it receives an
          // empty string rather than a missing key.
          bundle.putString("com.alnomex.evgenie.EXTRA_PARTICIPANT_NAME", "");
        }
        bundle.putString("com.alnomex.evgenie.EXTRA_PHONE_NUMBER", phones);
        intent.putExtras(bundle);
        // The result comes back to whichever host started it, under request code 20000.
        if (this.activity != null) {
          this.activity.startActivityForResult(intent, 20000);
        }
        else {
          this.fragment.startActivityForResult(intent, 20000);
        }
      }
      else {
        if (this.activity != null) {
          this.activity.startActivity(intent);
        }
        else {
          this.fragment.startActivity(intent);
        }
      }
    }
    catch (ActivityNotFoundException ex) {
      log.error(ex.getMessage(), ex);
      showCantSendSms();
    }
    catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      showCantSendSms();
    }
  }

  /**
   * Builds a message/rfc822 ACTION_SEND intent carrying body, subject and recipients, and shows it
   * in a system chooser. The chooser is given extra entries for matching mail packages found among
   * the apps that handle a text/plain send.
   */
  public final void sendEmail(String[] emails, String subject, String body) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_EMAIL, emails);
    intent.setType("message/rfc822");
    PackageManager pm;
    if (this.activity != null) {
      pm = this.activity.getPackageManager();
    }
    else {
      pm = this.fragment.getActivity().getPackageManager();
    }
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    Intent openInChooser = Intent.createChooser(intent, EvgenieApplication.getInstance().getResources().getString(R.string.send_email));

    // The query uses the text/plain send intent rather than the rfc822 one, so the loop sees every
    // app that can share plain text.
    List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
    List<LabeledIntent> intentList = new ArrayList<>();
    for (int i = 0; i < resInfo.size(); i++) {
      ResolveInfo ri = resInfo.get(i);
      String packageName = ri.activityInfo.packageName;
      // Package names are matched by substring: one containing "android.email" pins the main
      // intent to that package. The next branch turns a package containing "android.gm" into its
      // own chooser entry.
      if (packageName.contains("android.email")) {
        intent.setPackage(packageName);
      }
      else if (packageName.contains("android.gm")) {
        // Names the exact activity found by the query and repeats every extra of the main intent,
        // so this entry composes the same message.
        Intent gmailIntent = new Intent();
        gmailIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
        gmailIntent.setAction(Intent.ACTION_SEND);
        gmailIntent.setType("message/rfc822");
        gmailIntent.putExtra(Intent.EXTRA_TEXT, body);
        gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The labeled entries carry the recipients too, like the main intent.
        gmailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        // Uses the app's own label and icon so the entry looks like the app in the chooser.
        intentList.add(new LabeledIntent(gmailIntent, packageName, ri.loadLabel(pm), ri.icon));
      }
    }
    // When no package matched, this is an empty array and the chooser shows only its normal
    // targets.
    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
    if (this.activity != null) {
      this.activity.startActivity(openInChooser);
    }
    else {
      this.fragment.startActivity(openInChooser);
    }
  }

  /**
   * Always starts the binder activity for a result, with request code 20001, whether or not a
   * template is given. The binder receives the template (possibly null), event id, participant
   * name, recipient array and subject as extras.
   */
  public final void sendEmailWithTemplate(String[] addresses, MessageTemplate messageTemplate) {
    // Stays empty when no template is given, so the binder then receives "" as the subject.
    String subject = "";
    Intent intent;
    if (messageTemplate == null) {
      intent = new Intent(Intent.ACTION_SEND);
    }
    else {
      subject = messageTemplate.getSubject();
      if (messageTemplate.isAttachEvent()) {
        intent = new Intent(Intent.ACTION_SEND);
      }
      else {
        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      }
    }
    intent.setType("plain/text");
    intent.putExtra(Intent.EXTRA_EMAIL, addresses);
    if (this.activity != null) {
      intent = new Intent(this.activity, MessageParamBinderActivityV2.class);
    }
    else {
      intent = new Intent(this.fragment.getActivity(), MessageParamBinderActivityV2.class);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Bundle bundle = new Bundle();
    bundle.putSerializable("com.alnomex.evgenie.EXTRA_TEMPLATE", messageTemplate);
    bundle.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
    if (participant != null) {
      bundle.putString("com.alnomex.evgenie.EXTRA_PARTICIPANT_NAME", participant.getName());
    }
    else {
      bundle.putString("com.alnomex.evgenie.EXTRA_PARTICIPANT_NAME", "");
    }
    bundle.putSerializable("com.alnomex.evgenie.EXTRA_EMAILS", addresses);
    bundle.putString("com.alnomex.evgenie.EXTRA_SUBJECT", subject);
    intent.putExtras(bundle);
    if (this.activity != null) {
      this.activity.startActivityForResult(intent, 20001);
    }
    else {
      this.fragment.startActivityForResult(intent, 20001);
    }
  }

  /**
   * The dialog is built on the passed fragment, but the sending that follows goes through this
   * sender's own activity or fragment field.
   */
  public final void pickSmsTemplate(Fragment fragment, final List<String> phoneNumbers) {
    final List<MessageTemplate> templates = DataAccess.getInstance().getMessages();
    // With no stored templates, no dialog is shown and the SMS app opens directly with an empty
    // message.
    if ((templates == null) || (templates.size() == 0)) {
      // skip the selection step and build the empty message
      sendSmsWithTemplate(phoneNumbers, null);
    }
    else {
      // Names are kept in list order, so the dialog's `which` index maps straight back through
      // templates.get(which).
      String[] templateNames = new String[templates.size()];
      for (int i = 0; i < templates.size(); i++) {
        MessageTemplate template = templates.get(i);
        templateNames[i] = template.getName();
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
      builder.setTitle(fragment.getResources().getString(R.string.dialog_title_select_msg_template));
      // With -1 no row is preselected, and tapping a name sends at once and closes the dialog
      // without a confirm step.
      builder.setSingleChoiceItems(templateNames, -1, new DialogInterface.OnClickListener() {
        @Override public final void onClick(DialogInterface dialog, int which) {
          sendSmsWithTemplate(phoneNumbers, templates.get(which));
          dialog.dismiss();
        }
      });
      // The positive button sends with a null template, which takes the plain smsto path instead
      // of the binder.
      builder.setPositiveButton(fragment.getResources().getString(R.string.dialog_button_empty_msg), new DialogInterface.OnClickListener() {
        @Override public final void onClick(DialogInterface dialog, int which) {
          sendSmsWithTemplate(phoneNumbers, null);
          dialog.dismiss();
        }
      });
      builder.create().show();
    }
  }

  /**
   * Does the same as pickSmsTemplate for a single number, wrapping it in a one-element list so the
   * join step gives that number unchanged.
   */
  public final void pickSmsTemplateForNumber(Activity activity, final String phoneNumber) {
    final List<MessageTemplate> templates = DataAccess.getInstance().getMessages();
    if (templates == null || templates.size() == 0) {
      // skip the selection step and build the empty message
      sendSmsWithTemplate(Collections.singletonList(phoneNumber), null);
    }
    else {
      String[] templateNames = new String[templates.size()];
      for (int i = 0; i < templates.size(); i++) {
        MessageTemplate template = templates.get(i);
        templateNames[i] = template.getName();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(EvgenieApplication.getInstance().getResources().getString(R.string.dialog_title_select_msg_template));
      builder.setSingleChoiceItems(templateNames, -1, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  sendSmsWithTemplate(Collections.singletonList(phoneNumber), templates.get(which));
                  dialog.dismiss();
                }
              });
      // Unlike the row handler, this one does not dismiss the dialog itself; AlertDialog closes it
      // after a button click.
      builder.setPositiveButton(EvgenieApplication.getInstance().getResources().getString(R.string.dialog_button_empty_msg), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  sendSmsWithTemplate(Collections.singletonList(phoneNumber), null);
                }
              });
      builder.create().show();
    }
  }

  /**
   * A null template still goes through sendEmailWithTemplate, so the free-form path also passes
   * through the binder activity, with an empty subject.
   */
  public final void pickEmailTemplate(Fragment fragment, final String[] recipients) {
    final List<MessageTemplate> templates = DataAccess.getInstance().getMessages();

    if (templates == null || templates.size() == 0) {
      // Skip the template selection step
      //  and send the free form message.
      sendEmailWithTemplate(recipients, null);
    }
    else {
      String[] templateNames = new String[templates.size()];
      for (int i = 0; i < templates.size(); i++) {
        templateNames[i] = templates.get(i).getName();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
      builder.setTitle(EvgenieApplication.getInstance().getResources().getString(R.string.dialog_title_select_msg_template));
      builder.setSingleChoiceItems(templateNames, -1, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  sendEmailWithTemplate(recipients, templates.get(which));
                  dialog.dismiss();
                }
              });
      builder.setPositiveButton(EvgenieApplication.getInstance().getResources().getString(R.string.dialog_button_empty_msg), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  sendEmailWithTemplate(recipients, null);
                }
              });
      builder.create().show();
    }
  }

  /**
   * Does the same as pickEmailTemplate, but the dialog is shown on the passed activity instead of
   * a fragment's activity.
   */
  public final void pickEmailTemplateForAddresses(Activity activity, final String[] emails) {
    final List<MessageTemplate> templates = DataAccess.getInstance().getMessages();

    if (templates == null || templates.size() == 0) {
      // Skip the template selection step
      //  and send the free form message.
      sendEmailWithTemplate(emails, null);
    }
    else {
      String[] templateNames = new String[templates.size()];
      for (int i = 0; i < templates.size(); i++) {
        templateNames[i] = templates.get(i).getName();
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(EvgenieApplication.getInstance().getResources().getString(R.string.dialog_title_select_msg_template));
      // Picking a row sends with that template at once and closes the dialog.
      builder.setSingleChoiceItems(templateNames, -1, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  sendEmailWithTemplate(emails, templates.get(which));
                  dialog.dismiss();
                }
              });
      builder.setPositiveButton(EvgenieApplication.getInstance().getString(R.string.dialog_button_empty_msg), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  sendEmailWithTemplate(emails, null);
                }
              });
      builder.create().show();
    }
  }
}
