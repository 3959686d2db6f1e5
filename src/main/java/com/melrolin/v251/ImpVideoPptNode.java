/*
 * Data holder for one entry's link, source, text and layout or timing integers; it starts
 * expanded, with the given text and ImpVideoPpt.menuColor.
 */
package com.melrolin.v251;

class ImpVideoPptNode {

    // Link and Video Data
    String linkUrl;
    String linkTarget;
    String source;
    String slideLabel;

    // Text
    int textStart;
    String text;
    int clipNumber;

    // Attributes
    int slideFrame;
    boolean expanded;
    int clipStart;
    int rowHeight;
    int color;
    int level;
    int textSprite;
    int textMember;
    int rowY;
    int clipTime;
    boolean done;
    ImpVideoPptNode(String str) {
        color = ImpVideoPpt.menuColor;
        expanded = true;
        text = str;
    }
}
