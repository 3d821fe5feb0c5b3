package LanveZa;

class KeyMaterialBuilder extends KeyMaterialBase
{
    /**
     * Layout is password, NUL, end time, NUL, username, so no field may contain NUL. A protection
     * key of -1 returns this text unencoded.
     */
    public String buildKeyMaterial(String endTimeString, String username, String password)
    {
        String kmb = "";
        
        kmb += password;
        kmb += '\000';
        kmb += endTimeString;
        kmb += '\000';
        kmb += username;
        
        // encrypt the key material when a protection key is set
        if ( this.protectionKey != -1 )
        {
            kmb = Base64.encode(this.protectionKey, kmb);
        }
        
        return kmb;
    }
}
