package su.veltatec.mis.plugins.common.service.dto;

import java.util.List;

/**
 * Dictionaries of the new patient form; the server sends every list, empty or not.
 */
public class PersonDict {
    /**
     * Nothing in this class sets these fields, so each list is exactly what the reply deserialised
     * into it.
     */
    private List<DocumentType> documentTypeList;
    private List<InsuranceBlankType> insuranceBlankTypeList;
    private List<String> genderList;
    private List<Region> regionList;

    public List<DocumentType> getDocumentTypeList() {
        return documentTypeList;
    }

    public List<InsuranceBlankType> getInsuranceBlankTypeList() {
        return insuranceBlankTypeList;
    }

    public List<String> getGenderList() {
        return genderList;
    }

    public List<Region> getRegionList() {
        return regionList;
    }
}
