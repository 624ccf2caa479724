/*
 * JAXB root binding for a people document. Repeated person children are collected in document
 * order into personList.
 */
package su.veltatec.mis.plugins.desk.loader_v2.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "people")
public class People {

    /**
     * Starts empty, so a document with no person children gives an empty list, not null.
     */
    @XmlElement(name = "person")
    private List<Person> personList = new ArrayList<>();

    /**
     * Returns the live list, so changes made by a caller change this object.
     */
    public List<Person> getPersonList() {
        return personList;
    }
}
