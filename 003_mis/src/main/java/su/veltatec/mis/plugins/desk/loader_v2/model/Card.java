/*
 * JAXB-bound card holding a begin and end timestamp plus a department, a hospital subdivision and
 * a post, each nested element read into its own model object; the getters and setters only store
 * and return the fields, with no checks.
 */
package su.veltatec.mis.plugins.desk.loader_v2.model;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import su.veltatec.mis.plugins.desk.loader.XmlLocalDateTimeAdapter;

@XmlAccessorType(XmlAccessType.NONE)
public class Card {

    /**
     * Both dates go through XmlLocalDateTimeAdapter because JAXB has no built-in mapping for
     * LocalDateTime.
     */
    @XmlElement
    @XmlJavaTypeAdapter(XmlLocalDateTimeAdapter.class)
    private LocalDateTime beginDate;

    @XmlElement
    @XmlJavaTypeAdapter(XmlLocalDateTimeAdapter.class)
    private LocalDateTime endDate;

    @XmlElement(name = "nrPmuDepartId")
    private Depart nrPmuDepartId;

    @XmlElement(name = "nrPmuDepartHospitalSubdivisionId")
    private HospitalSubdivision nrPmuDepartHospitalSubdivisionId;

    /**
     * The element is named postId but is unmarshalled into a whole Post object.
     */
    @XmlElement(name = "postId")
    private Post post;

    public LocalDateTime getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(LocalDateTime beginDate) {
        this.beginDate = beginDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDateTime endDate) {
        this.endDate = endDate;
    }

    public Depart getNrPmuDepartId() {
        return nrPmuDepartId;
    }

    public void setNrPmuDepartId(Depart nrPmuDepartId) {
        this.nrPmuDepartId = nrPmuDepartId;
    }

    public HospitalSubdivision getNrPmuDepartHospitalSubdivisionId() {
        return nrPmuDepartHospitalSubdivisionId;
    }

    public void setNrPmuDepartHospitalSubdivisionId(HospitalSubdivision nrPmuDepartHospitalSubdivisionId) {
        this.nrPmuDepartHospitalSubdivisionId = nrPmuDepartHospitalSubdivisionId;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }
}
