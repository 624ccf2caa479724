/*
 * A person's lists, sent and received with Person: insurances, documents, addresses, phones and
 * attachments. A getter returns null when its list was never set or was absent from the answer.
 * Attachments have only a getter, so they are read from the server but cannot be replaced through
 * this class.
 */
package su.veltatec.mis.plugins.common.service.dto;

import java.util.List;

public class PersonInfo {
    private List<Insurance> insuranceList;
    private List<Document> documentList;
    private List<Address> addressList;
    private List<Phone> phoneList;
    private List<Attachment> attachmentList;

    public List<Insurance> getInsuranceList() {
        return insuranceList;
    }

    public void setInsuranceList(List<Insurance> insuranceList) {
        this.insuranceList = insuranceList;
    }

    public List<Document> getDocumentList() {
        return documentList;
    }

    public void setDocumentList(List<Document> documentList) {
        this.documentList = documentList;
    }

    public List<Address> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<Address> addressList) {
        this.addressList = addressList;
    }

    public List<Phone> getPhoneList() {
        return phoneList;
    }

    public void setPhoneList(List<Phone> phoneList) {
        this.phoneList = phoneList;
    }

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }
}
