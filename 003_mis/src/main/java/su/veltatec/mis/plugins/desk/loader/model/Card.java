/*
 * Holds a begin and end date-time plus two Id links and a Post, bound to XML by JAXB. The access
 * type is NONE, so only the five annotated fields are mapped, and the getters and setters play no
 * part in binding. beginDate and endDate pass through XmlLocalDateTimeAdapter, so their text form
 * is whatever that adapter reads and writes. An element that is absent from the XML leaves its
 * field null.
 */
package su.veltatec.mis.plugins.desk.loader.model;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import su.veltatec.mis.plugins.desk.loader.XmlLocalDateTimeAdapter;

@XmlAccessorType(XmlAccessType.NONE)
public class Card {

    @XmlElement
    @XmlJavaTypeAdapter(XmlLocalDateTimeAdapter.class)
    private LocalDateTime beginDate;

    @XmlElement
    @XmlJavaTypeAdapter(XmlLocalDateTimeAdapter.class)
    private LocalDateTime endDate;

    @XmlElement(name = "nrPmuDepartId")
    private Id nrPmuDepartId;

    @XmlElement(name = "nrPmuDepartHospitalSubdivisionId")
    private Id nrPmuDepartHospitalSubdivisionId;

    /**
     * The Post object is read from and written to an element named postId, not post.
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

    public Id getNrPmuDepartId() {
        return nrPmuDepartId;
    }

    public void setNrPmuDepartId(Id nrPmuDepartId) {
        this.nrPmuDepartId = nrPmuDepartId;
    }

    public Id getNrPmuDepartHospitalSubdivisionId() {
        return nrPmuDepartHospitalSubdivisionId;
    }

    public void setNrPmuDepartHospitalSubdivisionId(Id nrPmuDepartHospitalSubdivisionId) {
        this.nrPmuDepartHospitalSubdivisionId = nrPmuDepartHospitalSubdivisionId;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }
}
