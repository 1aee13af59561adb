/*
 * Renders a message template as plain text for one event by joining the template's parts in order.
 * Each part is filled according to its type: literal text, a URL line, an optional parameter, the
 * event title, the formatted start, the duration, or the participant name. The joined text is
 * finally passed through Html.fromHtml. With a null event or template the result is empty. If an
 * exception occurs, the text built up to that point is returned.
 */
package com.alnomex.evgenie.msg;

import static com.alnomex.evgenie.msg.template.MessagePart.PartType.DURATION;
import static com.alnomex.evgenie.msg.template.MessagePart.PartType.PARAM;
import static com.alnomex.evgenie.msg.template.MessagePart.PartType.PARTICIPANT;
import static com.alnomex.evgenie.msg.template.MessagePart.PartType.START;
import static com.alnomex.evgenie.msg.template.MessagePart.PartType.TEXT;
import static com.alnomex.evgenie.msg.template.MessagePart.PartType.TITLE;
import static com.alnomex.evgenie.msg.template.MessagePart.PartType.URL;

import android.text.Html;

import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.msg.template.MessagePart;
import com.alnomex.evgenie.msg.template.MessageTemplate;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageTextBuilder {
  private static final Logger log = LoggerFactory.getLogger(MessageTextBuilder.class);

  /**
   * A single shared formatter for the start time, with the default locale fixed when the class
   * loads: day, full month name, year, and 24-hour time.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault());

  /**
   * optParams maps parameter names to values and may lack some names. participantName may be null.
   */
  public static String buildMessageText(MessageTemplate messageTemplate, EvEvent event,
                                        Map<String, String> optParams, String participantName) {
    String messageText = "";
    if (event != null && messageTemplate != null) {
      try {
        List<MessagePart> messageParts = messageTemplate.getContent();
        for (MessagePart part : messageParts) {
          if (part.getPartType() == TEXT) {
            messageText = messageText + part.getText();
          }
          else if (part.getPartType() == URL) {
            // Writes the part's text, " : ", then its "url" value, e.g. text "Map" with url "x"
            // gives "Map : x".
            messageText = messageText + part.getText() + " : " + part.get("url");
          }
          else if (part.getPartType() == PARAM) {
            // A parameter missing from optParams adds an empty string rather than "null".
            String val = optParams.get(part.getParam().getName());
            if (val == null) {
              val = "";
            }
            messageText = messageText + val;
          }
          else if (part.getPartType() == TITLE) {
            messageText = messageText + event.getTitle();
          }
          else if (part.getPartType() == START) {
            messageText = messageText + dateFormat.format(event.getStart());
          }
          else if (part.getPartType() == DURATION) {
            // Whole minutes between start and end, truncated, e.g. a span of 5,400,000 ms gives
            // 90.
            int duration = (int) ((event.getEnd().getTime() - event.getStart().getTime()) / (60 * 1000));
            messageText = messageText + GeneralUtils.formatShortDuration(duration);
          }
          else if (part.getPartType() == PARTICIPANT) {
            // A null name adds nothing, so the surrounding text joins directly.
            if (participantName != null) {
              messageText = messageText + participantName;
            }
          }
        }
      }
      catch (Exception ex) {
        log.error(ex.getMessage(), ex);
      }
    }
    // in case we'll still have some HTML tags here
    return Html.fromHtml(messageText).toString();
  }
}
