/*
 * Stand-in for the CereProc CereVoice engine API (commercial speech SDK, not served): only the
 * channel close the app calls. Closing forgets the channel; the result is 1 when it was open.
 */
package com.cereproc.cerevoice_eng;

public class cerevoice_eng {
    public static int CPRCEN_engine_channel_close(SWIGTYPE_p_CPRCEN_engine engine, int channel) {
        return engine != null && engine.openChannels.remove(channel) ? 1 : 0;
    }
}
