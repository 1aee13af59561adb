/*
 * Stand-in for the CereProc CereVoice engine handle (a commercial speech SDK, not served): keeps the
 * channel handles opened on it. The app reads events aloud through Android's TextToSpeech; it only
 * closes a CereVoice channel when it holds one.
 */
package com.cereproc.cerevoice_eng;

import java.util.HashSet;
import java.util.Set;

public class SWIGTYPE_p_CPRCEN_engine {
    final Set<Integer> openChannels = new HashSet<Integer>();
}
