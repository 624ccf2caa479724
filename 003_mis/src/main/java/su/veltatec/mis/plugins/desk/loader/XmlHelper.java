/*
 * Static JAXB helpers that read XML from a string, file or stream into an object of the given
 * class, and write an object back as XML to a file or byte array. Each call builds a fresh
 * JAXBContext for the class, and every failure is rethrown wrapped in a RuntimeException. The
 * string reader encodes the text as UTF-8 and hands it to the stream reader, while both writers
 * emit windows-1251.
 */
package su.veltatec.mis.plugins.desk.loader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public abstract class XmlHelper {

    /**
     * The private constructor, together with the abstract modifier, prevents instances, and the
     * throw also blocks reflective construction.
     */
    private XmlHelper() {
        throw new RuntimeException("Вызов конструктора XmlHelper");
    }

    public static <T> T getObject(Class<T> clazz, String xml) {
        try {
            // The try-with-resources block closes the in-memory stream. A null xml fails here and
            // is wrapped like any other error.
            try (InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
                return getObjectFromStream(clazz, is);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T getObjectFromFile(Class<T> clazz, File file) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // The cast is unchecked, so a root element bound to a different class surfaces as a
            // ClassCastException in the caller.
            return (T) jaxbUnmarshaller.unmarshal(file);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T getObjectFromStream(Class<T> clazz, InputStream is) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // The stream is not closed here, so closing it stays with the caller.
            return (T) jaxbUnmarshaller.unmarshal(is);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> void writeXmlFile(Class<T> clazz, T object, File file) {
        try {

            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // JAXB_ENCODING sets both the charset of the written bytes and the encoding declared
            // in the XML header.
            jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "windows-1251");
            jaxbMarshaller.marshal(object, file);
        } catch (Exception e) {
            throw new RuntimeException("writeXmlFile", e);
        }
    }

    public static <T> byte[] writeXmlByteArray(Class<T> clazz, T object) {
        try {

            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "windows-1251");
            // Only this writer indents its output, while the file writer writes it unformatted.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                jaxbMarshaller.marshal(object, stream);
                return stream.toByteArray();
            }
        } catch (Exception e) {
            throw new RuntimeException("writeXmlFile", e);
        }
    }
}
