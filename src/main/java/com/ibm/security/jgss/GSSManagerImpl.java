package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * GSSManager implementation that hands mechanism specific work to the factories of a mechanism registry.
 */

public class GSSManagerImpl extends GSSManager {

    public static Oid MECH_TYPE_KRB5;
    public static Oid MECH_TYPE_KRB5_RFC1510;
    public static Oid MECH_TYPE_SPKM1;
    public static Oid MECH_TYPE_SPKM2;
    public static Oid MECH_TYPE_SPNEGO;

    private static String[] strings = { unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")) };

    static {
	try {
	    MECH_TYPE_KRB5 = new Oid(strings[7]);
	    MECH_TYPE_KRB5_RFC1510 = new Oid(strings[3]);
	    MECH_TYPE_SPKM1 = new Oid(strings[4]);
	    MECH_TYPE_SPKM2 = new Oid(strings[6]);
	    MECH_TYPE_SPNEGO = new Oid(strings[5]);
	} catch (Exception e) {
	    new Debug().out(Debug.OPTS_CAT_CREDENTIAL, unscramble(scramble("")) + e);
	}
    }

    /**
     * A mechanism registry
     */

    private MechRegistry registry = null;

    public GSSManagerImpl() throws GSSException {
	registry = new MechRegistry();
    }

    /**
     * Returns a list of mechanisms supported by this GSS-API implementation.
     *
     * @return an array of Oids, each representing a mechanism supported by this implementation
     */
    public Oid[] getMechs() {
	return registry.getMechs();
    }

    /**
     * Returns a list of mechanisms that support the given name type.
     *
     * @param nameType The oid of the name type.
     * @return an array of Oids, each representing a mechanism supporting the name type.
     */

    public Oid[] getMechsForName(Oid nameType) {
	return registry.getMechsForName(nameType);
    }

    /**
     * Returns a list of name types supported by a mechanism which is specified by the mechanism oid, which is obtained by the getMechs() method.
     *
     * @param mech The oid of the mechanism for which supported name types are to be returned. This should be obtained by the getMechs() method.
     * @return an array of Oids, each representing a name type supported by the specified mechanism.
     */
    public Oid[] getNamesForMech(Oid mech) throws GSSException {
	return registry.getNamesForMech(mech);
    }

    /**
     * Creates a name from a String.
     *
     * @param nameStr The String representation of the name.
     * @param nameType Either null, or the Oid for the namespace in which the name is to be interpreted.
     * @return GSSName GSSName value based on nameStr and nameType
     */
    public GSSName createName(String nameStr, Oid nameType) throws GSSException {
	return new GSSNameImpl(this, nameStr, nameType);
    }

    /**
     * Creates a name from an ASN.1 byte array.
     *
     * @param nameBytesASN1 The byte array representation of the ASN.1 name.
     * @param nameType Either null, or the Oid for the namespace in which the name is to be interpreted.
     * @return GSSName GSSName value based on nameBytesASN1 and nameType
     */
    public GSSName createName(byte[] nameBytesASN1, Oid nameType) throws GSSException {
	return new GSSNameImpl(this, nameBytesASN1, nameType);
    }

    /**
     * Creates a name from a String for the given mechanism.
     *
     * @param nameStr The String representation of the name.
     * @param nameType Either null, or the Oid for the namespace in which the name is to be interpreted.
     * @param mech The oid of the mechanism that will be processing the name.
     * @return GSSName GSSName value based on nameStr, nameType, and mech
     */
    public GSSName createName(String nameStr, Oid nameType, Oid mech) throws GSSException {
	return new GSSNameImpl(this, nameStr, nameType, mech);
    }

    /**
     * Creates a name from an ASN.1 byte array for the given mechanism.
     *
     * @param nameBytesASN1 The byte array representation of the ASN.1 name.
     * @param nameType Either null, or the Oid for the namespace in which the name is to be interpreted.
     * @param mech The oid of the mechanism that will be processing the name.
     * @return GSSName GSSName value based on nameBytesASN1, nameType, and mech
     */
    public GSSName createName(byte[] nameBytesASN1, Oid nameType, Oid mech) throws GSSException {
	return new GSSNameImpl(this, nameBytesASN1, nameType, mech);
    }

    public GSSCredential createCredential(int usage) throws GSSException {
	return new GSSCredentialImpl(this, usage);
    }

    public GSSCredential createCredential(GSSName aName, int lifetime, Oid mech, int usage) throws GSSException {
	return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
    }

    public GSSCredential createCredential(GSSName aName, int lifetime, Oid[] mechs, int usage) throws GSSException {
	return new GSSCredentialImpl(this, aName, lifetime, mechs, usage);
    }

    public GSSContext createContext(GSSName peer, Oid mech, GSSCredential myCred, int lifetime) throws GSSException {
	return new GSSContextImpl(this, peer, mech, myCred, lifetime);
    }

    public GSSContext createContext(GSSCredential myCred) throws GSSException {
	return new GSSContextImpl(this, myCred);
    }

    /**
     * Creates a context from exported context bytes.
     */
    public GSSContext createContext(byte[] context) throws GSSException {
	return new GSSContextImpl(this, context);
    }

    public void addProviderAtFront(Provider newProvider, Oid mech) throws GSSException {

	registry.addProviderAtFront(newProvider, mech);
    }

    /**
     * Adds the provider for the given mechanism at the end of the provider list.
     */
    public void addProviderAtEnd(Provider newProvider, Oid mech) throws GSSException {

	registry.addProviderAtEnd(newProvider, mech);
    }

    public static boolean useSubjectCredsOnly() {
	String property = (String) AccessController.doPrivileged(new SubjectCredsOnlyAction());
	if (property == null) {
	    return true;
	} // implicit else

	return Boolean.parseBoolean(property);
    }

    static final Oid getKrb5Mech() {
	return MECH_TYPE_KRB5;
    }

    /**
     * Gets the factory that corresponding to the given mechanism.
     */
    MechanismFactory factoryFor(Oid mechOid) {

	return registry.getFactory(mechOid);
    }

    GSSNameSpi nameSpiFor(String name, Oid nameType, Oid mechOid) throws GSSException {
	MechanismFactory factory = factoryFor(mechOid);

	if (factory == null) {
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2], new String[] { mechOid.toString() });
	}

	return factory.getNameElement(name, nameType);
    }

    GSSNameSpi nameSpiFor(byte[] name, Oid nameType, Oid mechOid) throws GSSException {
	MechanismFactory factory = factoryFor(mechOid);

	if (factory == null) {
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2], new String[] { mechOid.toString() });
	}

	return factory.getNameElement(name, nameType);
    }

    /**
     * Creates a 'mechanism' credential from the specified name, as a generic GSSCredentialSpi object.
     */
    public GSSCredentialSpi createMechCredential(GSSNameSpi aName, int lifetime, int usage, int opt, Oid mechOid) throws GSSException {
	MechanismFactory factory = factoryFor(mechOid);

	if (factory == null) {
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[] { mechOid.toString() });
	}

	return factory.getCredentialElement(aName, lifetime, usage, opt);
    }

    /**
     * Creates a 'mechanism' context from the specified information, as a generic GSSContextSpi object.
     */
    public GSSContextSpi createMechContext(GSSNameSpi peerName, GSSCredentialSpi myCred, int lifetime, Oid mechOid) throws GSSException {
	MechanismFactory factory = factoryFor(mechOid);

	if (factory == null) {
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[] { mechOid.toString() });
	}

	return factory.getMechanismContext(peerName, myCred, lifetime);
    }

    /**
     * Creates a 'mechanism' context from the specified acceptor credential, as a generic GSSContextSpi object.
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mechOid) throws GSSException {
	MechanismFactory factory = factoryFor(mechOid);

	if (factory == null) {
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[] { mechOid.toString() });
	}

	return factory.getMechanismContext(myCred);
    }

    /**
     * Creates a 'mechanism' context from the specified credential and parent context, as a generic GSSContextSpi object.
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mechOid, GSSContext parentContext) throws GSSException {
	MechanismFactory factory = factoryFor(mechOid);

	if (factory == null) {
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[] { mechOid.toString() });
	}

	return factory.getMechanismContext(myCred, parentContext);
    }

    /**
     * Creates a 'mechanism' context from the specified internal bytes, as a generic GSSContextSpi object.
     */
    public GSSContextSpi createMechContext(byte[] context, Oid mechOid) throws GSSException {
	MechanismFactory factory = factoryFor(mechOid);

	if (factory == null) {
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[] { mechOid.toString() });
	}

	return factory.getMechanismContext(context);
    }

    // -------------------------------------
    // Utility methods
    // -------------------------------------

    public GSSNameImpl createName(GSSNameSpi nameElement) throws GSSException {
	return new GSSNameImpl(this, nameElement);
    }

    GSSCredentialImpl credentialImplFor(GSSCredentialSpi credentialElement) throws GSSException {
	return new GSSCredentialImpl(this, credentialElement);
    }

    private static char[] scramble(String string) { // First decoding step: a one-character string has its character XORed with a fixed key.
	char[] chars = string.toCharArray();
	if (chars.length >= 2) {
	    return chars;
	}
	if (chars.length == 1) {
	    chars[0] = (char) (chars[0] ^ 0x38);
	}
	return chars;
    }

    private static String unscramble(char[] chars) { // Second decoding step: every character is XORed with a five-value rotating key.
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 0x73;
		break;
	    case 1:
		key = 0x56;
		break;
	    case 2:
		key = 0x6C;
		break;
	    case 3:
		key = 0x04;
		break;
	    default:
		key = 0x38;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }

    public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";

    public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX.length();

}
