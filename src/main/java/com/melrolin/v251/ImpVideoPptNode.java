package com.melrolin.v251;

class ImpVideoPptNode {

    // Video Data
    String author;
    String notes;
    String source;
    String title;

    // Text
    int endIndex;
    String text;
    int startIndex;

    // Attributes
    int left;
    boolean enabled;
    int top;
    int depth;
    int defaultIndex;
    int fontSize;
    int height;
    int index;
    int order;
    int width;
    boolean visible;
    ImpVideoPptNode(String str) {
        defaultIndex = ImpVideoPpt.menuColor;
        enabled = true;
        text = str;
    }
}
