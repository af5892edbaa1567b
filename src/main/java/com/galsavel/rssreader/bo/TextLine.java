package com.galsavel.rssreader.bo;

import javax.microedition.lcdui.Font;

public class TextLine {
    public String text;
    public Font font;
    public short row;
    public short width;
    
    /**
     * Row and width are narrowed to short, so values outside -32768..32767 wrap.
     */
    public TextLine(String text, Font font, int row, int width) {
        this.text = text;
        this.font = font;
        this.row = (short) row;
        this.width = (short) width;
    }
}
