/*
 * Static JAXB helpers that turn XML from a string, stream or file into an object, and write an
 * object to a file or to a byte array. Each call builds a new JAXBContext for the given class, so
 * the calls share no state. Reading goes through a StAX reader from createInputFactory, with DTD
 * support and external entities turned off, and writing uses windows-1251 encoding. Every failure
 * is rethrown as an unchecked RuntimeException with the original exception as its cause.
 */
package su.veltatec.mis.plugins.desk.loader_v2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.stream.StreamSource;

@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
public abstract class XmlHelper {

    // Throwing from a private constructor blocks instantiation, even through reflection, and no
    // outside class can subclass it despite abstract.
    private XmlHelper() {
        throw new RuntimeException("Вызов конструктора XmlHelper");
    }

    // Parser factory that ignores DTDs and external entities
    private static XMLInputFactory createInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        return factory;
    }

    @SuppressWarnings("resource")
    public static <T> T getObject(Class<T> clazz, String xml) {
        // The string is encoded as UTF-8 bytes and parsed as a stream; a failure already wrapped
        // by getObjectFromStream is wrapped once more here.
        try (ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
            return getObjectFromStream(clazz, is);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T getObjectFromFile(Class<T> clazz, File file) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // The cast to T is unchecked, so the result's type is not verified at this point.
            Object result = jaxbUnmarshaller.unmarshal(createInputFactory().createXMLStreamReader(new StreamSource(file)));
            //noinspection unchecked
            return  (T) result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T getObjectFromStream(Class<T> clazz, InputStream is) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            Object result = jaxbUnmarshaller.unmarshal(createInputFactory().createXMLStreamReader(is));
            //noinspection unchecked
            return  (T) result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> void writeXmlFile(Class<T> clazz, T object, File file) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // The file is written in windows-1251, and the XML declaration names that encoding.
            jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "windows-1251");
            jaxbMarshaller.marshal(object, file);
        } catch (Exception exception) {
            throw new RuntimeException("writeXmlFile", exception);
        }
    }

    public static <T> byte[] writeXmlByteArray(Class<T> clazz, T object) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "windows-1251");
            // Output is indented, and the bytes are windows-1251, so callers must decode them with
            // that charset rather than UTF-8.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                jaxbMarshaller.marshal(object, stream);
                return stream.toByteArray();
            }
        } catch (Exception exception) {
            throw new RuntimeException("writeXmlFile", exception);
        }
    }
}
