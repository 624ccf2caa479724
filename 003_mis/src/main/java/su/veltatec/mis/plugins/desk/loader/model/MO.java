/*
 * JAXB binding for an organisation element. It reads the ogrn and name, and collects repeated
 * depart and person children into lists, which are exposed through getters for the loading
 * service.
 */
package su.veltatec.mis.plugins.desk.loader.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class MO {

    @XmlElement(name = "ogrn")
    private String ogrn;

    @XmlElement(name = "name")
    private String name;

    /**
     * Both lists start empty, so an element with no depart or person children yields an empty
     * list, not null.
     */
    @XmlElement(name = "depart")
    private List<Depart> departList = new ArrayList<>();

    @XmlElement(name = "person")
    private List<Person> personList = new ArrayList<>();

    public String getOgrn() {
        return ogrn;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Depart> getDepartList() {
        return departList;
    }

    public List<Person> getPersonList() {
        return personList;
    }
}
