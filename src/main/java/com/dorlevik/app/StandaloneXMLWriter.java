/*
 * Writes XML through dom4j as XMLWriter does, except that the declaration carries
 * standalone="yes"; writeDeclaration is the only override, and it still obeys the format's
 * suppress-declaration, omit-encoding and newline-after-declaration settings.
 */
package com.dorlevik.app;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * An XMLWriter whose XML declaration says standalone="yes". All else is XMLWriter's.
 */
public class StandaloneXMLWriter extends XMLWriter {

    public StandaloneXMLWriter(OutputStream out, OutputFormat format) throws UnsupportedEncodingException {
        super(out, format);
    }

    @Override
    protected void writeDeclaration() throws IOException {
        OutputFormat format = getOutputFormat();
        if (format.isSuppressDeclaration()) {
            return;
        }
        // The Java alias UTF8 is written as the standard name UTF-8, so a format built with "UTF8"
        // still declares encoding="UTF-8"; any other encoding name passes through unchanged.
        String encoding = "UTF8".equals(format.getEncoding()) ? "UTF-8" : format.getEncoding();
        writer.write("<?xml version=\"1.0\"");
        if (!format.isOmitEncoding()) {
            writer.write(" encoding=\"" + encoding + "\"");
        }
        writer.write(" standalone=\"yes\"?>");
        if (format.isNewLineAfterDeclaration()) {
            println();
        }
    }
}
