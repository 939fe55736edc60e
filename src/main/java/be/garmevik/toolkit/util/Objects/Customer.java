/*
 * Holds one customer record as a plain data bean that Gson fills from JSON and that Java
 * serialization can also write, since the class implements Serializable. Each field carries an
 * explicit @SerializedName, so its JSON key is fixed and is not renamed by a Gson field naming
 * policy such as the one in IZILoginRequesterService. Field initializers give every field except
 * dateOfBirth a non-null default, so a key missing from the JSON leaves an empty string, 0, false,
 * an empty Address or an empty phone list rather than null. Getters and setters read and write the
 * fields directly with no checks.
 */
package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Customer implements Serializable {


    /**
     * Identifier fields default to an empty string, so callers can compare or concatenate them
     * without a null check unless the JSON or a setter supplies null.
     */
    @SerializedName("cbhId")
    private String cbhId="";
    @SerializedName("klantId")
    private String klantId="";
    @SerializedName("language")
    private String language="";
    @SerializedName("status")
    private int status=0;
    @SerializedName("title")
    private String title="";
    @SerializedName("firstName")
    private String firstName="";
    @SerializedName("lastName")
    private String lastName="";
    @SerializedName("email")
    private String email="";
    @SerializedName("emailMarketing")
    private String emailMarketing="";
    /**
     * dateOfBirth has no initializer, so it stays null until a setter or the JSON supplies it;
     * callers of getDateOfBirth must handle null.
     */
    @SerializedName("dateOfBirth")
    private CustomerDOB dateOfBirth;

    /**
     * robinsonPost and robinsonMail are primitives, so a JSON null or a missing key leaves them
     * false.
     */
    @SerializedName("robinsonPost")
    private boolean robinsonPost =false;
    @SerializedName("robinsonMail")
    private boolean robinsonMail =false;
    @SerializedName("privacyCustomer")
    private String privacyCustomer="";
    /**
     * The default Address is built from seven empty strings, so getAddress returns an object even
     * when the JSON has no address key.
     */
    @SerializedName("address")
    private Address address=new Address("","","","","","","");
    /**
     * phones starts as an empty mutable list; a JSON array replaces it with a list Gson builds.
     */
    @SerializedName("phones")
    private ArrayList<Phones> phones=new ArrayList<>();
    @SerializedName("loginEmail")
    private String loginEmail="";
    @SerializedName("dirty")
    private String dirty="";
    @SerializedName("cbhCustomerType")
    private String cbhCustomerType="";
    @SerializedName("logonId")
    private String logonId="";
    @SerializedName("statusCode")
    private String statusCode="";
    @SerializedName("titleLabel")
    private String titleLabel="";
    @SerializedName("emailLema")
    private String emailLema="";

    public String getDirty() {
        return dirty;
    }

    public void setDirty(String dirty) {
        this.dirty = dirty;
    }

    public String getCbhCustomerType() {
        return cbhCustomerType;
    }

    public void setCbhCustomerType(String cbhCustomerType) {
        this.cbhCustomerType = cbhCustomerType;
    }

    public String getLogonId() {
        return logonId;
    }

    public void setLogonId(String logonId) {
        this.logonId = logonId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getTitleLabel() {
        return titleLabel;
    }

    public void setTitleLabel(String titleLabel) {
        this.titleLabel = titleLabel;
    }

    public String getEmailLema() {
        return emailLema;
    }

    public void setEmailLema(String emailLema) {
        this.emailLema = emailLema;
    }

    public String getCbhId() {
        return cbhId;
    }

    public void setCbhId(String cbhId) {
        this.cbhId = cbhId;
    }

    public String getKlantId() {
        return klantId;
    }

    public void setKlantId(String klantId) {
        this.klantId = klantId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailMarketing() {
        return emailMarketing;
    }

    public void setEmailMarketing(String emailMarketing) {
        this.emailMarketing = emailMarketing;
    }

    public String getPrivacyCustomer() {
        return privacyCustomer;
    }

    public void setPrivacyCustomer(String privacyCustomer) {
        this.privacyCustomer = privacyCustomer;
    }

    public void setDateOfBirth(CustomerDOB dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public CustomerDOB getDateOfBirth() {
        return dateOfBirth;
    }

    public boolean isRobinsonPost() {
        return robinsonPost;
    }

    public void setRobinsonPost(boolean robinsonPost) {
        this.robinsonPost = robinsonPost;
    }

    public boolean isRobinsonMail() {
        return robinsonMail;
    }

    public void setRobinsonMail(boolean robinsonMail) {
        this.robinsonMail = robinsonMail;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Returns the stored list itself, so adding or removing entries through it changes this
     * customer.
     */
    public ArrayList<Phones> getPhones() {
        return phones;
    }

    /**
     * Keeps the caller's list reference; later changes to that list show through getPhones, and
     * passing null makes getPhones return null.
     */
    public void setPhones(ArrayList<Phones> phones) {
        this.phones = phones;
    }

    public String getLoginEmail() {
        return loginEmail;
    }

    public void setLoginEmail(String loginEmail) {
        this.loginEmail = loginEmail;
    }

}
