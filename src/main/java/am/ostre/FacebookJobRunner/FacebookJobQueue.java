/*
 * Maps job index to job; keys are typed Object, so the runner casts them to Long.
 */
package am.ostre.FacebookJobRunner;

import java.util.HashMap;

/**
 * Queue of jobs
 *
 */
public class FacebookJobQueue<Long, Job> extends HashMap<Object, Job> {
	private static final long serialVersionUID = -1122532643050535956L;
}
