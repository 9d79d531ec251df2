package com.draradex.workflow.builtin.triggers.infor.ims.client.properties;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Unknown keys are ignored so that credentials files carrying extra entries still parse, and null
 * fields are left out on serialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "ti",
        "cn",
        "ci",
        "cs",
        "iu",
        "pu",
        "oa",
        "ot",
        "or",
        "ev",
        "saak",
        "sask"
})
public class JSONApiProperties {

    @JsonProperty("ti")
    private String ti;
    @JsonProperty("cn")
    private String cn;
    @JsonProperty("ci")
    private String ci;
    @JsonProperty("cs")
    private String cs;
    @JsonProperty("iu")
    private String iu;
    @JsonProperty("pu")
    private String pu;
    // Read from the file and kept, but IonApiConnectionProperties never reads it.
    @JsonProperty("oa")
    private String oa;
    // Appended directly to pu to form the token endpoint, so any separator between the two must
    // already be present in the values.
    @JsonProperty("ot")
    private String ot;
    // Read from the file and kept, but IonApiConnectionProperties never reads it.
    @JsonProperty("or")
    private String or;
    // Read from the file and kept, but IonApiConnectionProperties never reads it.
    @JsonProperty("ev")
    private String ev;
    // Serves as the username of the password grant.
    @JsonProperty("saak")
    private String saak;
    // Serves as the password of the password grant.
    @JsonProperty("sask")
    private String sask;

    /**
     * Gets ti.
     *
     * @return the ti
     */
    public String getTi() {
        return ti;
    }

    /**
     * Gets cn.
     *
     * @return the cn
     */
    public String getCn() {
        return cn;
    }

    /**
     * Gets ci.
     *
     * @return the ci
     */
    public String getCi() {
        return ci;
    }

    /**
     * Gets cs.
     *
     * @return the cs
     */
    public String getCs() {
        return cs;
    }

    /**
     * Gets iu.
     *
     * @return the iu
     */
    public String getIu() {
        return iu;
    }

    /**
     * Gets pu.
     *
     * @return the pu
     */
    public String getPu() {
        return pu;
    }

    /**
     * Gets oa.
     *
     * @return the oa
     */
    public String getOa() {
        return oa;
    }

    /**
     * Gets ot.
     *
     * @return the ot
     */
    public String getOt() {
        return ot;
    }

    /**
     * Gets or.
     *
     * @return the or
     */
    public String getOr() {
        return or;
    }

    /**
     * Gets ev.
     *
     * @return the ev
     */
    public String getEv() {
        return ev;
    }

    /**
     * Gets saak.
     *
     * @return the saak
     */
    public String getSaak() {
        return saak;
    }

    /**
     * Gets sask.
     *
     * @return the sask
     */
    public String getSask() {
        return sask;
    }

    /**
     * Sets ti.
     *
     * @param ti the ti
     */
    @JsonProperty("ti")
    public void setTi(String ti) {
        this.ti = ti;
    }

    /**
     * Sets cn.
     *
     * @param cn the cn
     */
    @JsonProperty("cn")
    public void setCn(String cn) {
        this.cn = cn;
    }

    /**
     * Sets ci.
     *
     * @param ci the ci
     */
    @JsonProperty("ci")
    public void setCi(String ci) {
        this.ci = ci;
    }

    /**
     * Sets cs.
     *
     * @param cs the cs
     */
    @JsonProperty("cs")
    public void setCs(String cs) {
        this.cs = cs;
    }

    /**
     * Sets iu.
     *
     * @param iu the iu
     */
    @JsonProperty("iu")
    public void setIu(String iu) {
        this.iu = iu;
    }

    /**
     * Sets pu.
     *
     * @param pu the pu
     */
    @JsonProperty("pu")
    public void setPu(String pu) {
        this.pu = pu;
    }

    /**
     * Sets oa.
     *
     * @param oa the oa
     */
    @JsonProperty("oa")
    public void setOa(String oa) {
        this.oa = oa;
    }

    /**
     * Sets ot.
     *
     * @param ot the ot
     */
    @JsonProperty("ot")
    public void setOt(String ot) {
        this.ot = ot;
    }

    /**
     * Sets or.
     *
     * @param or the or
     */
    @JsonProperty("or")
    public void setOr(String or) {
        this.or = or;
    }

    /**
     * Sets ev.
     *
     * @param ev the ev
     */
    @JsonProperty("ev")
    public void setEv(String ev) {
        this.ev = ev;
    }

    /**
     * Sets saak.
     *
     * @param saak the saak
     */
    @JsonProperty("saak")
    public void setSaak(String saak) {
        this.saak = saak;
    }

    /**
     * Sets sask.
     *
     * @param sask the sask
     */
    @JsonProperty("sask")
    public void setSask(String sask) {
        this.sask = sask;
    }

}
