/*
 * JAXB binding for one person element: SNILS, the three name parts and repeated card children.
 * Access NONE binds only these annotated fields.
 */
package su.veltatec.mis.plugins.desk.loader.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class Person {

    @XmlElement(name = "snils")
    private String snils;

    @XmlElement(name = "lastName")
    private String lastName;

    @XmlElement(name = "firstName")
    private String firstName;

    @XmlElement(name = "middleName")
    private String middleName;

    @XmlElement(name = "card")
    private List<Card> cardList;
}
