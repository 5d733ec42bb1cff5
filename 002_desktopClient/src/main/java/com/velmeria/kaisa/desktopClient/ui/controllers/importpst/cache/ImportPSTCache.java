/*
 * Loads once from the server, and then holds, the object types, attributes and dictionary entries
 * that the PST import uses to store mail letters and link them to staff. The constructor resolves
 * the "SHEETS" letter type and its attributes, the "PERSONS" type and its email and name
 * attributes, two role entries from "PERSONROLES" and one entry from "REPRMEANS". Each dictionary
 * entry is found by its name through getDictionary. getInstance builds the single shared instance
 * under a lock. Callers then read the values through getters, and the setters can replace any of
 * them on that shared instance.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.importpst.cache;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.controllers.importpst.ImportPSTController;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Кеш для справочников, аттрибутов и прочего
 */
public class ImportPSTCache {

    /**
     * The logger is named after ImportPSTController, so lookup errors from this cache are logged
     * under that controller's logger name.
     */
    private static Logger log = LogManager.getLogger(ImportPSTController.class);

    //тип объекта писем
    private ObjType objType;
    //аттрибут для подразделения
    private Attribute unitAttribute;
    //атрибут для номера письма
    private Attribute numberAttribute;
    //аттрибут для email отправителя
    private Attribute emailAttribute;
    //аттрибут доя ответственнного сотрудника
    private Attribute personAttribute;
    //аттрибут для роли ответственнного сотрудника
    private Attribute roleAttribute;
    //аттрибут для темы письма
    private Attribute subjectAttribute;
    //аттрибут для тела письма
    private Attribute bodyAttribute;
    //аттрибут для даты получения письма
    private Attribute receiveDateAttribute;
    //аттрибут для типа письма
    private Attribute typeAttribute;
    //аттрибут для паки с файлами письма
    private Attribute fileAttribute;
    //тип объекта сотрудников
    private ObjType personObjType;
    //аттрибут для email сотрудника
    private Attribute personEmailAttribute;
    //аттрибут для названия сотрудника
    private Attribute personNameAttribute;
    //роль "отправитель электронного письма"
    private Dictionary senderRole;
    //роль "получатель электронного письма"
    private Dictionary recipientRole;
    //параметр у документа : "электронный документ"
    private Dictionary mailType;
    //паттерн для получения вложенного адреса из exchange
    private Pattern pattern;

    //замок для создания синглтона
    private static Lock locker = new ReentrantLock();
    //экземпляр класса
    private static ImportPSTCache instance;

    /**
     * Зачагрузка справочников и аттрибутов
     */
    private ImportPSTCache(){

        // Group 1 captures the OU segment and group 2 the last CN segment. For example,
        // "/O=ORG/OU=GROUP/CN=RECIPIENTS/CN=USER" gives "GROUP" and "USER". Segments may hold only
        // letters and dots, matched case-insensitively, so a segment with digits or hyphens fails
        // the whole match.
        pattern = Pattern.compile("\\/O=[A-Z.]+\\/OU=([A-Z.]+)\\/CN=[A-Z.]+\\/CN=([A-Z.]+)", Pattern.CASE_INSENSITIVE);

        // If the server has no type with this system name, the letter type and all ten of its
        // attributes stay null; callers must check the getters for null.
        this.objType = KaisaServer.getObjectTypeBySystemName("SHEETS");

        if (objType != null){
            // Each lookup returns null on its own if that system name is absent from the type, so
            // any subset of these attributes can be missing.
            this.unitAttribute = objType.getAttributeBySystemName("UNITNUMBER");
            this.emailAttribute = objType.getAttributeBySystemName("MAILADDR");
            this.personAttribute = objType.getAttributeBySystemName("PERSON");
            this.roleAttribute = objType.getAttributeBySystemName("PERSONROLE");
            this.subjectAttribute = objType.getAttributeBySystemName("NAME");
            this.bodyAttribute = objType.getAttributeBySystemName("ANNOTATION");
            this.receiveDateAttribute = objType.getAttributeBySystemName("LETTERDAT");
            this.typeAttribute = objType.getAttributeBySystemName("REPRODUCTION");
            this.fileAttribute = objType.getAttributeBySystemName("ATTFILE");
            this.numberAttribute = objType.getAttributeBySystemName("NUMS");
        }

        // The person email and name attributes are resolved only when the "PERSONS" type exists.
        this.personObjType = KaisaServer.getObjectTypeBySystemName("PERSONS");

        if (personObjType != null){
            this.personEmailAttribute = personObjType.getAttributeBySystemName("EMAIL");
            this.personNameAttribute = personObjType.getAttributeBySystemName("NAME");
        }

        ObjType roleObjType = KaisaServer.getObjectTypeBySystemName("PERSONROLES");

        // Both roles are looked up by the type's "NAME" attribute. The roles stay null if the role
        // type is missing or no entry has that exact name.
        if (roleObjType != null){
            this.senderRole = getDictionary(roleObjType, roleObjType.getAttributeBySystemName("NAME"), "отправитель электронного письма");
            this.recipientRole = getDictionary(roleObjType, roleObjType.getAttributeBySystemName("NAME"), "получатель электронного письма");
        }

        ObjType typeObjType = KaisaServer.getObjectTypeBySystemName("REPRMEANS");

        if (typeObjType != null){
            // mailType is the single "REPRMEANS" entry named "электронный документ", or null if
            // that type or entry is missing.
            this.mailType = getDictionary(typeObjType, typeObjType.getAttributeBySystemName("NAME"), "электронный документ");
        }
    }

    /**
     * получение экземпляра класса
     */
    public static ImportPSTCache getInstance(){
        // The null check and the construction both happen under the lock, so concurrent first
        // calls create exactly one instance. A caller that arrives during the server lookups
        // blocks until they finish.
        locker.lock();
        try{
            if (instance == null){
                instance = new ImportPSTCache();
            }
        }finally {
            locker.unlock();
        }

        // The instance is read after unlock. It is never reset to null, so later calls return the
        // same object.
        return instance;
    }

    /**
     * Получение справочника по его названию
     */
    private Dictionary getDictionary(ObjType objType, Attribute attribute, String name){

        // The attribute must be non-null, because its id is read here before the try block.
        SearchParamCollection spc = new SearchParamCollection();
        spc.addSearchParam(new SearchParam(attribute.getId(), 23L, name));

        try {
            // Only the first object of the result is used. If several entries share the name, the
            // order the server returns decides which one is chosen.
            List<Obj> objs = KaisaServer.getObjectsListCombo(objType, 1, 1, spc, null, null);

            if (objs != null && !objs.isEmpty()){
                // The dictionary entry copies just the id and display name of the found object.
                return new Dictionary(objs.get(0).getId(), objs.get(0).getName());
            }

        }catch (Exception ex){
            // Server errors do not escape: they are logged and the method falls through to return
            // null, the same result as finding no entry.
            log.error("Ошибка получения справочника: ", ex);
        }
        return null;
    }

    /**
     * The setters change the shared singleton, so a replaced value is seen by every caller of
     * getInstance afterwards.
     */
    public void setObjType(ObjType objType){
        this.objType = objType;
    }

    public void setUnitAttribute(Attribute unitAttribute) {
        this.unitAttribute = unitAttribute;
    }

    public void setNumberAttribute(Attribute numberAttribute) {
        this.numberAttribute = numberAttribute;
    }

    public void setEmailAttribute(Attribute emailAttribute) {
        this.emailAttribute = emailAttribute;
    }

    public void setPersonAttribute(Attribute personAttribute) {
        this.personAttribute = personAttribute;
    }

    public void setRoleAttribute(Attribute roleAttribute) {
        this.roleAttribute = roleAttribute;
    }

    public void setSubjectAttribute(Attribute subjectAttribute) {
        this.subjectAttribute = subjectAttribute;
    }

    public void setBodyAttribute(Attribute bodyAttribute) {
        this.bodyAttribute = bodyAttribute;
    }

    public void setReceiveDateAttribute(Attribute receiveDateAttribute) {
        this.receiveDateAttribute = receiveDateAttribute;
    }

    public void setTypeAttribute(Attribute typeAttribute) {
        this.typeAttribute = typeAttribute;
    }

    public void setFileAttribute(Attribute fileAttribute) {
        this.fileAttribute = fileAttribute;
    }

    public void setPersonObjType(ObjType personObjType) {
        this.personObjType = personObjType;
    }

    public void setPersonEmailAttribute(Attribute personEmailAttribute) {
        this.personEmailAttribute = personEmailAttribute;
    }

    public void setPersonNameAttribute(Attribute personNameAttribute) {
        this.personNameAttribute = personNameAttribute;
    }

    public void setSenderRole(Dictionary senderRole) {
        this.senderRole = senderRole;
    }

    public void setRecipientRole(Dictionary recipientRole) {
        this.recipientRole = recipientRole;
    }

    public void setMailType(Dictionary mailType) {
        this.mailType = mailType;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * The getters return whatever the constructor resolved or a setter stored, including null when
     * a lookup failed.
     */
    public ObjType getObjType(){
        return objType;
    }

    public Attribute getUnitAttribute() {
        return unitAttribute;
    }

    public Attribute getNumberAttribute() {
        return numberAttribute;
    }

    public Attribute getEmailAttribute() {
        return emailAttribute;
    }

    public Attribute getPersonAttribute() {
        return personAttribute;
    }

    public Attribute getRoleAttribute() {
        return roleAttribute;
    }

    public Attribute getSubjectAttribute() {
        return subjectAttribute;
    }

    public Attribute getBodyAttribute() {
        return bodyAttribute;
    }

    public Attribute getReceiveDateAttribute() {
        return receiveDateAttribute;
    }

    public Attribute getTypeAttribute() {
        return typeAttribute;
    }

    public Attribute getFileAttribute() {
        return fileAttribute;
    }

    public ObjType getPersonObjType() {
        return personObjType;
    }

    public Attribute getPersonEmailAttribute() {
        return personEmailAttribute;
    }

    public Attribute getPersonNameAttribute() {
        return personNameAttribute;
    }

    public Dictionary getSenderRole() {
        return senderRole;
    }

    public Dictionary getRecipientRole() {
        return recipientRole;
    }

    public Dictionary getMailType() {
        return mailType;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
