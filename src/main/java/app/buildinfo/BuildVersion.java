package app.buildinfo;

import app.logging.StringUtils;

import utils.CommonUtils2;

public class BuildVersion {

	public final long minorVersion;
	public final long majorVersion;

	
	public BuildVersion( long major, long minor ) {
		majorVersion = major;
		minorVersion = minor;
	}
	
	/**
	 * Returns true if buildVersion is not newer than compareToBuildVersion.
	 * @param buildVersion
	 * @param compareToBuildVersion
	 * @return false if either version is empty or the versions cannot be compared
	 */
	public static boolean isBuildVersionAtMost( String buildVersion, String compareToBuildVersion ) {
		// Checked before the equality test, so two empty versions compare as false, not true.
		if( StringUtils.isEmpty( buildVersion ) || StringUtils.isEmpty( compareToBuildVersion ) ) {
			CommonUtils2.logWarning( "Unable to compare build versions! buildVersion:" + buildVersion + " compateToBuildVersion:" + compareToBuildVersion);
			return false;
		}
		// Identical strings return true without parsing.
		if( StringUtils.areEqual( buildVersion, compareToBuildVersion ) ) {
			return true;
		}
		
		try {
			BuildVersion buildVersionObj = parseBuildVersion( buildVersion );
			BuildVersion compareToBuildVersionObj = parseBuildVersion( compareToBuildVersion );
			
			return buildVersionObj.isNotNewerThan( compareToBuildVersionObj );
		}
		catch( Exception e ) {
			// suppress the exception
			return false;
		}
	}
	
	/**
	 * Digits before the first non-digit form the major version, all later digits the minor version.
	 * A missing part is Long.MIN_VALUE.
	 */
	public static BuildVersion parseBuildVersion( String str ) {
		// "12.3.4" gives major 12 and minor 34, because every digit after the first non-digit is
		// joined into the minor part. "v5" gives a missing major and minor 5.
		StringBuffer majorVersion = new StringBuffer();
		StringBuffer minorVersion = new StringBuffer();
		boolean isMajor = true;
		for (int i = 0;str != null && i < str.length(); i++) {
			char c = str.charAt( i );
			if( Character.isDigit( c ) ) {
				if( isMajor ) {
					majorVersion.append( c );
				}
				else {
					minorVersion.append( c );
				}
			}
			else {
				isMajor = false;
			}
		}
		
		// An absent part, or one too long for a long, stays at Long.MIN_VALUE and so ranks below
		// every parsed value.
		long majorVersionInt = Long.MIN_VALUE;
		long minorVersionInt = Long.MIN_VALUE;
		try {
			majorVersionInt = Long.parseLong( majorVersion.toString() );
		} catch (Exception e) { 		}
		try {
			minorVersionInt = Long.parseLong( minorVersion.toString() );
		} catch (Exception e) { 		}
		
		return new BuildVersion( majorVersionInt, minorVersionInt );
	}

	/**
	 * Returns true if this version is not newer than the other.
	 * 
	 * @param other
	 *            the other build.
	 * @return Comparison result or false if other is null.
	 */
	public boolean isNotNewerThan(BuildVersion other) {

		if (other == null) {
			return false;
		}

		// Majors decide first; minors are compared only when the majors are equal. So 12-34 is not
		// newer than 13-0.
		return majorVersion < other.majorVersion || majorVersion == other.majorVersion && minorVersion <= other.minorVersion;
	}

	@Override
	public boolean equals(Object o) {
		
		if (o instanceof BuildVersion) {
			BuildVersion other = (BuildVersion) o;
			return majorVersion == other.majorVersion && minorVersion == other.minorVersion;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Equal versions always sum to the same hash, which keeps it consistent with equals.
		return (int)(majorVersion + minorVersion);
	}

	/**
	 * Parts for which CommonUtils2.isZeroOrMaxLong is true are shown as "*".
	 */
	@Override
	public String toString() {
		return (CommonUtils2.isZeroOrMaxLong(majorVersion) ? "*" : majorVersion) + "-"
				+ (CommonUtils2.isZeroOrMaxLong(minorVersion) ? "*" : minorVersion);
	}
}
