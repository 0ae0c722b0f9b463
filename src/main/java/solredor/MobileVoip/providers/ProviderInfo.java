/*
 * Holds one provider's record: a display name, a web address, a domain suffix and three integer
 * numbers. The constructor stores each value through its setter, and plain getters read them back;
 * no value is checked anywhere.
 */
package solredor.MobileVoip.providers;

public class ProviderInfo {
    private String m_sProviderName;
    private String m_sProviderURL;
    private String m_sProviderTLD;
    private int m_iBrandNr;
    private int m_iProductNr;
    private int m_iWxxProductNr;

    /**
     * Package-private, so only classes in this package, such as the provider list, can create
     * records. Each argument goes through its public setter, so any logic later added to a setter
     * also runs during construction.
     */
    ProviderInfo(String sProviderName, String sProviderUrl, String sProviderTLD, int iBrandNr, int iProductNr, int iWxxProductNr){
        setProviderName(sProviderName);
        setProviderURL(sProviderUrl);
        setProviderTLD(sProviderTLD);
        setBrandNr(iBrandNr);
        setProductNr(iProductNr);
        setWxxProductNr(iWxxProductNr);
    };

    public void setProviderName(String sProviderName) {
        this.m_sProviderName = sProviderName;
    }

    public void setProviderURL(String sProviderURL) {
        this.m_sProviderURL = sProviderURL;
    }

    public void setProviderTLD(String sProviderTLD) {
        this.m_sProviderTLD = sProviderTLD;
    }

    public void setBrandNr(int iBrandNr) { this.m_iBrandNr = iBrandNr; }

    public void setProductNr(int iProductNr) { this.m_iProductNr = iProductNr; }

    public void setWxxProductNr(int iWxxProductNr) {
        this.m_iWxxProductNr = iWxxProductNr;
    }

    public String getProviderName(){
        return this.m_sProviderName;
    }

    public String getProviderURL(){
        return this.m_sProviderURL;
    }

    public String getProviderTLD() { return this.m_sProviderTLD; }

    public int getBrandNr() { return this.m_iBrandNr; }

    public int getProductNr() { return this.m_iProductNr; }

    public int getWxxProductNr() { return this.m_iWxxProductNr; }
}
