package com.ibm.gsk.ikeyman.basic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * A distinguished name, held as its parts: common name, organizational unit, organization,
 * locality, state, postal code, country, email address and further options.
 */
public class DNItem {

	// the tags a distinguished name is written with, in the order they are printed
	private static final String[] TAGS = { "CN", "OU", "O", "L", "ST", "PC", "C", "EMAIL" };
	// object identifiers of the tags that X500Principal has no keyword for
	private static final Map<String, String> KEYWORDS = new HashMap<String, String>();
	/**
	 * The reverse of KEYWORDS, used when a principal's name is read back, so these attributes come
	 * out as PC and EMAIL and not in dotted-number form.
	 */
	private static final Map<String, String> OIDS = new HashMap<String, String>();
	static {
		KEYWORDS.put("PC", "2.5.4.17");
		KEYWORDS.put("EMAIL", "1.2.840.113549.1.9.1");
		OIDS.put("2.5.4.17", "PC");
		OIDS.put("1.2.840.113549.1.9.1", "EMAIL");
	}

	/**
	 * Index i holds the value of TAGS[i]; the constructor replaces this array.
	 */
	private String[] values = new String[TAGS.length];
	private String options;

	public DNItem(String commonName, String orgUnit, String org, String locality, String state,
			String zipCode, String country, String email, String options) {
		// The order must match TAGS.
		values = new String[] { commonName, orgUnit, org, locality, state, zipCode, country, email };
		this.options = options;
	}

	/**
	 * Parses a name such as "CN=John,OU=Sales,O=Acme,L=Town,ST=NY,PC=10001,C=US". Each tag may
	 * be given once; an unknown tag or a malformed name throws a KMException.
	 */
	public static DNItem parse(String dn) throws KMException {
		String[] parts = new String[TAGS.length];
		try {
			List<Rdn> rdns = new LdapName(dn).getRdns();
			for (int i = 0; i < rdns.size(); i++) {
				// Tags match regardless of case; S, E, EMAILADDRESS and POSTALCODE are taken as
				// ST, EMAIL, EMAIL and PC.
				String tag = rdns.get(i).getType().toUpperCase();
				if (tag.equals("S")) {
					tag = "ST";
				} else if (tag.equals("E") || tag.equals("EMAILADDRESS")) {
					tag = "EMAIL";
				} else if (tag.equals("POSTALCODE")) {
					tag = "PC";
				}
				// Each value is stored at its tag's index, so the order of the parts in dn does
				// not matter.
				int index = java.util.Arrays.asList(TAGS).indexOf(tag);
				// An unknown tag, or a tag given twice such as "CN=A,CN=B", is refused.
				if (index < 0 || parts[index] != null) {
					throw new KMException(KMSystem.getNLSErrString("GSKKM_CLI_ERR_INVALID_DN") + " " + dn);
				}
				parts[index] = rdns.get(i).getValue().toString();
			}
		} catch (InvalidNameException e) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_CLI_ERR_INVALID_DN") + " " + dn);
		}
		// A parsed name never carries options.
		return new DNItem(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6],
				parts[7], null);
	}

	/**
	 * Builds the item from a certificate's issuer or subject.
	 */
	static DNItem fromPrincipal(X500Principal principal) {
		try {
			// OIDS makes the postal code and email come out as PC and EMAIL, which parse accepts.
			return parse(principal.getName(X500Principal.RFC2253, OIDS));
		} catch (KMException e) {
			// a name with other tags keeps only its common name
			return new DNItem(principal.getName(), null, null, null, null, null, null, null, null);
		}
	}

	/**
	 * Returns the name as an X500Principal, for certificates.
	 */
	X500Principal getPrincipal() {
		// Values are escaped by join, so a comma inside a value survives. KEYWORDS lets
		// X500Principal accept PC and EMAIL.
		return new X500Principal(join(true), KEYWORDS);
	}

	/**
	 * Returns the values of the name without their tags, e.g. "John, Sales, Acme, US".
	 */
	public String toStringWithoutTag() {
		return join(false);
	}

	// joins the parts that are set, as "CN=John,O=Acme" with tags or as "John, Acme" without
	private String join(boolean withTags) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < TAGS.length; i++) {
			// Null and empty parts are both left out: a name with only CN and C gives
			// "CN=John,C=US".
			if (values[i] != null && values[i].length() > 0) {
				if (text.length() > 0) {
					text.append(withTags ? "," : ", ");
				}
				text.append(withTags ? TAGS[i] + "=" + Rdn.escapeValue(values[i]) : values[i]);
			}
		}
		return text.toString();
	}

	public String getCommonName() {
		return values[0];
	}

	public String getOrgUnit() {
		return values[1];
	}

	public String getOrg() {
		return values[2];
	}

	public String getLocality() {
		return values[3];
	}

	public String getState() {
		return values[4];
	}

	public String getZipCode() {
		return values[5];
	}

	public String getCountry() {
		return values[6];
	}

	public String getEmail() {
		return values[7];
	}

	public String getOptions() {
		return options;
	}
}
