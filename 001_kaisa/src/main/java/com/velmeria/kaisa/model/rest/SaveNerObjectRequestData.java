/*
 * Holds the named entities found for one object, split into persons, organizations and locations,
 * with the object id and a user name. It has no Lombok annotations and does not extend
 * BaseRequestData, so equality is identity and toString is the Object default.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.ner.NerData;

import java.util.List;

public class SaveNerObjectRequestData {

    private Long objId;
    private String username;
    private List<NerData> persons;
    private List<NerData> organizations;
    private List<NerData> locations;

    /**
     * Leaves every field null.
     */
    public SaveNerObjectRequestData() {

    }

    /**
     * Stores the three lists as given, without copying, so later changes the caller makes to them
     * show through the getters.
     */
    public SaveNerObjectRequestData(Long objId, String username, List<NerData> persons, List<NerData> organizations, List<NerData> locations) {
        this.objId = objId;
        this.username = username;
        this.persons = persons;
        this.organizations = organizations;
        this.locations = locations;
    }

    public Long getObjId() {
        return objId;
    }

    public String getUsername() {
        return username;
    }

    public List<NerData> getPersons() {
        return persons;
    }

    public List<NerData> getOrganizations() {
        return organizations;
    }

    public List<NerData> getLocations() {
        return locations;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPersons(List<NerData> persons) {
        this.persons = persons;
    }

    public void setOrganizations(List<NerData> organizations) {
        this.organizations = organizations;
    }

    public void setLocations(List<NerData> locations) {
        this.locations = locations;
    }
}
