/*
 * Root object for a moList document, where each repeated mo child is unmarshalled into one MO
 * entry of the list; only this annotated field takes part in binding.
 */
package su.veltatec.mis.plugins.desk.loader.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "moList")
public class MOList {

    @XmlElement(name = "mo")
    private List<MO> moList;

    public List<MO> getMoList() {
        return moList;
    }

    public void setMoList(List<MO> moList) {
        this.moList = moList;
    }
}
