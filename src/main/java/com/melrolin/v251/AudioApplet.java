/*
 * An abstract applet contract for opening a URL-addressed source, seeking, gain, position and
 * readiness.
 */
package com.melrolin.v251;

import java.applet.Applet;
import java.net.URL;

abstract class AudioApplet extends Applet
{

    abstract boolean open(URL url, String s);

    abstract void seekTo(int i);

    abstract void setGain(int i);

    abstract int getPosition();

    abstract boolean isReady();
}
