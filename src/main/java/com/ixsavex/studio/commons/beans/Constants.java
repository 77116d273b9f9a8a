package com.ixsavex.studio.commons.beans;

public class Constants {


    
    
    /**
     * The admin org id and its authority are the same literal, so comparisons between the two
     * would match.
     */
    public static final String ADMIN_KOS_ORG_ID = "kos.admin";
    public static final String ADMIN_KOS_ORG_NAME = "KOS Admin";
    public static final String ADMIN_KOS_ORG_AUTHORITY = "kos.admin";
    
    public static final String DEV_KOS_ORG_ID = "kos.dev";
    public static final String DEV_KOS_ORG_NAME = "KOS Internal Team";
    public static final String DEV_KOS_ORG_DESC = "KOS internal developer team";
    public static final String DEV_KOS_ORG_AUTHORITY = "kos";
    
    public static final String PROD_KOS_ORG_ID = "kos.prod";
    public static final String PROD_KOS_ORG_NAME = "KOS Team";
    public static final String PROD_KOS_ORG_DESC = "KOS core developer team";
    /**
     * The production authority is a single underscore, unlike the dev authority, which is a plain
     * word.
     */
    public static final String PROD_KOS_ORG_AUTHORITY = "_";
    
    public static final String RELEASE_ARTIFACT_ID = "kosReleaseArtifact";
    public static final String RELEASE_ARTIFACT_NAME = "KOS Release";
    public static final String RELEASE_ARTIFACT_DESC = "Instances of this artifact contain KOS release details.";
    
    public static final String RELEASE_REPO_ID = "kos.releaseRepo";
    public static final String RELEASE_REPO_NAME = "KOS Repository";
    public static final String RELEASE_REPO_DESC = "Repository for KOS artifacts.";
    public static final String RELEASE_REPO_TYPE = "http";
    /**
     * Repository settings are given as JSON text, here an empty object with no fields.
     */
    public static final String RELEASE_REPO_JSON = "{}";
    
    public static final String RELEASE_CHANNEL_PROD_ID = "kos.prodChannel";
    /**
     * The production channel's ref is PROD_KOS_ORG_ID itself, so renaming that org id also changes
     * this ref.
     */
    public static final String RELEASE_CHANNEL_PROD_REF = PROD_KOS_ORG_ID;
    public static final String RELEASE_CHANNEL_PROD_NAME = "KOS Production Releases";
    public static final String RELEASE_CHANNEL_PROD_DESC = "Channel for official KOS production releases.";
    
    public static final String RELEASE_CHANNEL_INTERNAL_ID = "kos.internalChannel";
    /**
     * The internal channel ref is its own literal, "kos.internal". It does not match
     * DEV_KOS_ORG_ID ("kos.dev") or RELEASE_ACCESS_INTERNAL_ID.
     */
    public static final String RELEASE_CHANNEL_INTERNAL_REF = "kos.internal";
    public static final String RELEASE_CHANNEL_INTERNAL_NAME = "KOS Internal Releases";
    public static final String RELEASE_CHANNEL_INTERNAL_DESC = "Channel for internal KOS development releases.";
    
    public static final String RELEASE_ACCESS_INTERNAL_ID = "kos.dev.access";
    
    public static final String DEMO_ORG_ID = "demo";
    

    
    public static final String INITIAL_PROJECT_ID = "initial_project";
    
    public static final String COPYRIGHT = "Copyright 2022, Example Corp, All rights reserved.";
    
    
    
    /**
     * The private constructor prevents instances, so the class serves only as a holder of static
     * values.
     */
    private Constants() {
    }
}
