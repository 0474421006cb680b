/*
 * Stand-in for the standard JSR-135 interface javax.microedition.media.control.MIDIControl,
 * which no served artifact holds. It carries only the member the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
    void setChannelVolume(int channel, int volume);
}
