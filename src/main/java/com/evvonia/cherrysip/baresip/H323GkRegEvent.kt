package com.evvonia.cherrysip.baresip

    /* Gatekeeper registration/unregistration events */
    enum class H323GkRegEvent {
        /**
         * These values are carried in H323RegEvent, together with the alias type and value that
         * the registration event refers to.
         */
        H323_REG_SUCCESS,      /* H323 registration successful */
        H323_REG_FAILED,       /* H323 registration failed */
        H323_REG_TIMEOUT,      /* H323 registration time out */
        H323_REG_REJECTED,     /* H323 registration rejected */
        H323_REG_CANCELLED,    /* H323 registration cancelled */
        H323_REG_UNKNOWN,      /* H323 registration unknown event */
        H323_UNREG_SUCCESS,    /* H323 unregistration successful */
        H323_UNREG_FAILED,     /* H323 unregistration failed */
        H323_GK_ERROR          /* H323 Gatekeeper error */
    }
