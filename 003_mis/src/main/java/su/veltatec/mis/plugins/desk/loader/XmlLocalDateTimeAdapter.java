/*
 * JAXB adapter that converts between XML text and LocalDateTime in ISO form.
 */
package su.veltatec.mis.plugins.desk.loader;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads and writes ISO local date-times, e.g. 2019-01-10T00:00:00.
 */
public class XmlLocalDateTimeAdapter extends XmlAdapter<String, LocalDateTime> {

    @Override
    public LocalDateTime unmarshal(String v) {
        // trim drops whitespace around the element text, which LocalDateTime.parse would otherwise
        // reject with DateTimeParseException.
        return LocalDateTime.parse(v.trim());
    }

    @Override
    public String marshal(LocalDateTime v) {
        // toString leaves out zero seconds, so 2019-01-10T00:00:00 read in is written back as
        // 2019-01-10T00:00.
        return v.toString();
    }
}
