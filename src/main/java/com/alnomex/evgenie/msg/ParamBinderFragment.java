/*
 * Collects values for the parameters of a message template, then sends the filled-in text by SMS
 * or e-mail. onCreateView rebuilds the template from an intent extra, sets up the toolbar and
 * calls buildParamViews. That method adds one input row per parameter and keeps each input in
 * paramViews, tagged with its MessageParam. When the apply item is chosen, sendMessage reads the
 * recipient extras, and buildMessage maps each parameter name to its text or spinner choice before
 * handing everything to MessageTextBuilder. A template with no parameters is sent straight away,
 * and the activity finishes without showing any inputs.
 */
package com.alnomex.evgenie.msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.msg.template.MessageParam;
import com.alnomex.evgenie.msg.template.MessagePart;
import com.alnomex.evgenie.msg.template.MessageTemplate;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamBinderFragment extends Fragment
{
    private static final Logger logger = LoggerFactory.getLogger(ParamBinderFragment.class);

    /**
     * Kept so buildParamViews can find the container for the input rows.
     */
    private View rootView;

    /**
     * Null when the template extra is missing; buildParamViews then finds no parameters.
     */
    private MessageTemplate template;
    /**
     * Input widgets in template order; each one carries its MessageParam as its tag, which
     * buildMessage uses to name the value.
     */
    private List<View> paramViews = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.message_param_binder_activity, container, false);

        this.rootView = rootView;

        // The template arrives as a serialized map and is rebuilt into a MessageTemplate.
        HashMap<String, Object> temp = (HashMap<String, Object>) getActivity().getIntent().getExtras().getSerializable("com.alnomex.evgenie.EXTRA_TEMPLATE");
        if (temp != null) {
            this.template = new MessageTemplate(temp);
        }

        // The apply item of the options menu sends the message with the values entered.
        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Any exception while setting up the action bar is caught and dropped, so the rest of the
        // view is still built.
        try {
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
            ab.setTitle(getResources().getString(R.string.close));
            ab.setSubtitle("");
        } catch (Exception e) {
        }

        // Tapping the toolbar title also closes the activity, as the home button does.
        TextView textView = UiHelper.getToolbarTitleView(toolbar);
        if (textView != null) {
            textView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        // Must run after template is set, since it decides from the template whether any input is
        // needed.
        buildParamViews();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bind_message_template_params, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the default branch can report false, by deferring to the base class.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            // sendMessage reads paramViews, so the values typed so far are the ones sent.
            case R.id.action_apply:
                sendMessage();
                getActivity().finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void buildParamViews() {
        ViewGroup scrollViewLayout = (ViewGroup) rootView.findViewById(R.id.layoutParams);
        LayoutInflater inflater;
        inflater = LayoutInflater.from(getActivity());

        // Parameters are kept in the order their parts appear in the template content.
        List<MessageParam> messageParams = new ArrayList<MessageParam>();

        boolean hasParams = false;

        try {
            if (template != null) {
                for (MessagePart part : template.getContent()) {
                    if (part.getPartType() == MessagePart.PartType.PARAM) {
                        hasParams = true;
                        messageParams.add(part.getParam());
                    }
                }
            }

            // With no parameter parts, or no template at all, there is nothing to ask for, so the
            // message is sent at once and the activity closes while its view is still being
            // created.
            if (!hasParams) {
                sendMessage();
                getActivity().finish();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // continue
        }

        if (hasParams) {

            //todo: сделать параметр messageParam hashmap для хранения всевозможных данных для разных типов параметра (например варинаты для селектора выбора)
            for (MessageParam messageParam : messageParams) {
                View entryView = null;
                View inputView = null;
                // Text and numeric parameters share one layout; the input type is set to text
                // first and then replaced for numeric ones.
                if (messageParam.getParamType() == MessageParam.ParamType.NUMERIC || messageParam.getParamType() == MessageParam.ParamType.TEXT) {
                    entryView = inflater.inflate(R.layout.enter_message_text_param_dialog, null);
                    EditText editText = (EditText) entryView.findViewById(R.id.inputView);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    if (messageParam.getParamType() == MessageParam.ParamType.NUMERIC) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }

                    editText.setTag(messageParam);
                    inputView = editText;
                } else if (messageParam.getParamType() == MessageParam.ParamType.OPTIONS) {
                    entryView = inflater.inflate(R.layout.enter_message_options_param_dialog, null);
                    Spinner spinner = (Spinner) entryView.findViewById(R.id.inputView);

                    FragmentActivity context = getActivity();
                    
                    // The options value is used only when it is a Collection, and then it is
                    // copied into a new list. A missing value is replaced by an empty list that is
                    // also stored back on the parameter. Any other type gives an empty spinner.
                    Object v = messageParam.get("options");
                    List<Object> params;

                    if (v == null) {
                        {
                            params = new ArrayList<Object>();
                            messageParam.setOptions((List) params);
                        }
                    } else {
                        if (v instanceof Collection) {
                            params = new ArrayList((Collection) v);
                        } else {
                            params = new ArrayList<Object>();
                        }
                    }

                    ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context,
                            android.R.layout.simple_spinner_dropdown_item,
                            params);
                    spinner.setAdapter(adapter);
                    spinner.setTag(messageParam);
                    inputView = spinner;
                }

                // Parameter types other than text, numeric and options leave entryView null, so
                // they get no row and no entry in paramViews.
                if (entryView != null) {
                    TextView textView = (TextView) entryView.findViewById(R.id.textViewParamName);
                    // For example, a parameter named count is labelled count:.
                    textView.setText(messageParam.getName() + ":");

                    scrollViewLayout.addView(entryView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    paramViews.add(inputView);
                }
            }
        }
    }

    private void sendMessage() {

        // The event is looked up by the visit id extra, and the participant name extra is passed
        // on as the tag for the message text.
        final EvEvent visit = EventController2.findEvent(getActivity().getIntent().getExtras().getString("com.alnomex.evgenie.EXTRA_VISIT_ID"));
        String tagData = getActivity().getIntent().getExtras().getString("com.alnomex.evgenie.EXTRA_PARTICIPANT_NAME");

        MessageSender messageSender = new MessageSender(ParamBinderFragment.this, visit);
        // The presence of the phone-number key decides the channel: SMS to that number, otherwise
        // e-mail to the address array with the subject extra.
        if (getActivity().getIntent().getExtras().containsKey("com.alnomex.evgenie.EXTRA_PHONE_NUMBER")) {
            messageSender.sendSms(
                    getActivity().getIntent().getExtras().getString("com.alnomex.evgenie.EXTRA_PHONE_NUMBER"),
                    buildMessage(visit, tagData));
        } else {
            messageSender.sendEmail((String[]) getActivity().getIntent().getExtras().getSerializable("com.alnomex.evgenie.EXTRA_EMAILS"),
                    getActivity().getIntent().getExtras().getString("com.alnomex.evgenie.EXTRA_SUBJECT"),
                    buildMessage(visit, tagData));
        }
    }

    private String buildMessage(EvEvent event,
                                String tag) {
        // Keyed by parameter name, so when two parameters share a name only the value of the later
        // view is kept.
        Map<String, String> paramAndValueMap = new HashMap<String, String>();

        for (View paramView : paramViews) {
            MessageParam messageParam = (MessageParam) paramView.getTag();
            // Views without a MessageParam tag are skipped.
            if (messageParam != null && paramView instanceof EditText) {
                EditText editText = (EditText) paramView;
                paramAndValueMap.put(messageParam.getName(), editText.getText().toString());
            } else if (messageParam != null && paramView instanceof Spinner) {
                Spinner spinner = (Spinner) paramView;
                // An empty spinner has no selected item. An empty value is used then.
                Object selectedItem = spinner.getSelectedItem();
                paramAndValueMap.put(messageParam.getName(), selectedItem != null ? selectedItem.toString() : "");
            }
        }

        // The template, event, collected values and tag are passed to MessageTextBuilder, and its
        // result is the text that gets sent.
        return MessageTextBuilder.buildMessageText(template, event, paramAndValueMap, tag);
    }
}
