/*
 * Adds a row of three buttons under the video: "<<" seeks to the start and plays, "||" pauses and
 * ">" plays; their events map onto the ImVideo seek, start and stop calls. resize() enlarges the
 * applet by 20 pixels for the row but keeps size at the video dimensions, so frames scale only
 * within the video area. layout() centres the buttons in that row.
 */
package com.melrolin.v251;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;

public class ImVideoConsole extends ImVideo {

    // components
    Font buttonFont = new Font("SansSerif", Font.BOLD, 8);

    private void
    addButton(String label) {
        Button button = new Button(label);
        button.setFont(buttonFont);
        add(button);
    }
    /**
     * Returns false so the event keeps its normal AWT handling.
     */
    public final boolean
    handleEvent(Event event) {
        if (event.arg != null && event.arg instanceof String) {
            String button = (String)event.arg;
            if (button.equals(">")) {
                if (!isReady()) {
                    start();
                }
            } else if (button.equals("<<")) {
                seekTo(0);
                start();
            } else if (button.equals("||")) {
                if (isReady()) {
                    stop();
                }
            }
        }
        return false;
    }
    public
    ImVideoConsole() {
        addButton("<<");
        addButton("||");
        addButton(">");
    }
    public final void
    layout() {
        Component[] components = getComponents();
        int count = components.length;
        final int buttonWidth = 20;
        // This centres the row using the video width: with 160 and three buttons, (160-60-8)/2 =
        // 46.
        int x = (this.width - (count * buttonWidth) - (count-1) * 4) / 2;
        int y = (height + 4);
        for (int i = 0; i < count; ++i) {
            if (components[i] instanceof Button) {
                components[i].reshape(x, y, buttonWidth, 16);
                x += buttonWidth + 4;
            }
        }
    }
    public final void
    resize(int width, int height) {
        super.resize(width, height + 16 + 4);
        size = new Dimension(width, height);
        validate();
    }
}
