package com.galsavel.rssreader.bo;

import javax.microedition.lcdui.Font;

public class TextLine {
    public String text;
    public Font font;
    public short width;
    public short height;
    
    /**
     * Width and height are narrowed to short, so values outside -32768..32767 wrap.
     */
    public TextLine(String text, Font font, int width, int height) {
        this.text = text;
        this.font = font;
        this.width = (short) width;
        this.height = (short) height;
    }
}
