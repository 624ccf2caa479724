/*
 * JAXB binding for one hospital subdivision element. With access NONE, only the annotated id and
 * name children are read.
 */
package su.veltatec.mis.plugins.desk.loader_v2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class HospitalSubdivision {

    @XmlElement(name = "id")
    private String id;

    @XmlElement(name = "name")
    private String name;
}
