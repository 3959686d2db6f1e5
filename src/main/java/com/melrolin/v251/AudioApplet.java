package com.melrolin.v251;

import java.applet.Applet;
import java.net.URL;

/**
 * Subclasses supply loading from a URL, seeking, gain, position and readiness.
 */
abstract class AudioApplet extends Applet
{

    abstract boolean open(URL codeBase, String filename);

    abstract void seekTo(int millis);

    abstract void setGain(int level);

    abstract int getPosition();

    abstract boolean isReady();
}
