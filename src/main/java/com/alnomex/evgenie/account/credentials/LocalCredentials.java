/*
 * Keeps a user's main email and password as a Couchbase document, with the password AES-encrypted
 * under a key that is stored in the same document under "k". create() fills the document from a
 * UserAccount, and getPassword() decrypts the password on each read.
 */
package com.alnomex.evgenie.account.credentials;

import android.util.Base64;

import com.alnomex.evgenie.account.manager.AesCipherUtil;
import com.alnomex.evgenie.model.CouchbaseDocument;
import com.alnomex.evgenie.model.UserAccount;

import java.util.Map;

import javax.crypto.SecretKey;

public final class LocalCredentials
        extends CouchbaseDocument
{
    /**
     * Used only by create(), which fills in every field itself.
     */
    private LocalCredentials()
    {

    }

    public LocalCredentials( final Map< String , Object > data )
    {
        super( data );
    }

    public static LocalCredentials create(final UserAccount userAccount)
    {
        final LocalCredentials doc = new LocalCredentials();

        // a new key is generated for every document
        final SecretKey skey = AesCipherUtil.generateKey();
        // The key must be stored before the password is encrypted, because encryptString reads it
        // back through getKey().
        doc.put( "k",
                new String( Base64.encode( skey.getEncoded(), Base64.NO_WRAP ) ) );

        doc.put( "mainEmail", userAccount.getMainEmail() );

        // password, stored encrypted with the key above
        final String pass = userAccount.getPassword();
        doc.put( "password",
                AesCipherUtil.encryptString( doc.getKey(), pass ) );

        return doc;
    }

    public final String getMainEmail()
    {
        return ( String ) this.get( "mainEmail" );
    }

    private String getKey()
    {
        return ( String ) this.get( "k" );
    }

    public final String getPassword()
    {
        final String encryptedPwd = ( String ) this.get( "password" );
        // If no password is stored, this returns null without calling the decrypt helper.
        return encryptedPwd != null ? AesCipherUtil.decryptString( this.getKey(), encryptedPwd )
                : encryptedPwd;
    }

    public static String getDocumentId()
    {
        // A fixed ID that does not depend on the email or the account.
        return "_user_local_credentials";
    }
}
