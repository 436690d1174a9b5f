package com.gardedor.agent.control;

import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.conf.Profile;
import com.gardedor.agent.conf.ProfileDecoder;
import com.gardedor.agent.conf.ProfileJMX;
import com.gardedor.agent.instrument.GardedorTransformer;
import com.gardedor.agent.utils.FS2Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the current instrumentation and JMX profiles. Reloads go through profileLock; reads use
 * the atomic references without locking.
 */
public class ProfileHandler {
	/**
	 * The object to parse the profile binary format and create the 
	 * profile object.
	 */
	private final ProfileDecoder profileDecoder = new ProfileDecoder();
	
	/**
	 * Profile reload can occur while a reload is already in progress.
	 * This lock prevents subsequent concurrent reloads
	 */
	private final ReentrantLock profileLock = new ReentrantLock();
		
	/**
	 * The current jmx profile to  be applied to the instrumentor
	 */
	private final AtomicReference<ProfileJMX> jmxProfile = new AtomicReference<>();

    /**
     * The current profile to be applied to the instrumentor
     */
    private final AtomicReference<Profile> profile = new AtomicReference<>();


    /**
     * Reloads the current profile.
     */
    private void reloadInstrumentationProfile(final Profile newProfile) {
        // Called on every reload attempt, including when the profile turns out to be unchanged.
        Profile.configurationUpdateTime();
        Profile currentProfile = profile.get();

        // Checks if the new profile is actually different than the one already loaded 
        if (null != currentProfile && (
        		currentProfile.getUuid1() == newProfile.getUuid1() && 
        		currentProfile.getUuid2() == newProfile.getUuid2() && 
        		currentProfile.getHash() == newProfile.getHash() &&
        		currentProfile.getInternalProfile() == newProfile.getInternalProfile())) {
        	
        	// Same uuid pair, hash and internal profile: only threshold and CPU-time flag are
        	// copied into the live profile in place. The new object is discarded and nothing is
        	// retransformed.
        	currentProfile.setCpuTime(newProfile.isCpuTime());
        	currentProfile.setThreshold(newProfile.getThreshold());
            FS2Logger.info("No profile reload needed. Profile up-to-date.");
            return; // no need to reload if the profile is the same
        }

        // The profile differs, proceed with reload
        FS2Logger.info(">>>>>>>>>>>>>>>>>>>>>>>>> Profile parsed successfully <<<<<<<<<<<<<<<<<<<<<<<<<\n");
        FS2Logger.info("Instrumentation threshold: " + newProfile.getThreshold());
        FS2Logger.info("Instrumentation CPU time: " + newProfile.isCpuTime());

        // Published before retransform starts, so readers see the new profile while classes are
        // still being retransformed.
        profile.set(newProfile);
        
        // The previous profile's instrumented classes are passed so they are retransformed too.
        // With no previous profile, null is passed.
        GardedorTransformer.retransform(newProfile, currentProfile!= null? currentProfile.getInstrumentedClassesMap():null);
    }

    private void reloadJmxProfile(final ProfileJMX newProfile) {
        ProfileJMX currentProfile = jmxProfile.get();
        if (null != currentProfile && currentProfile.getHash() == newProfile.getHash()) {

        	// Equal hash: only the period changes, updated in place on the live profile.
        	currentProfile.setJmxPeriod(newProfile.getJmxPeriod());
            FS2Logger.info("JMX profile up-to-date.");
        } else {
            try {
                jmxProfile.set(newProfile);
                // A null pattern list is reported as 0 patterns.
                int patterns = null == newProfile.getMbeansPatterns() ? 0 : newProfile.getMbeansPatterns().size();
                FS2Logger.info("JMX profile reload success. Loaded patterns :" + patterns);
            } catch (Throwable e) {
                FS2Logger.warn("JMX profile reload failure.");
                FS2Logger.error(e);
            }
        }
    }

    /**
     * Unloads the current profile, if any, and retransforms the instrumented classes.
     */
    void unloadProfile() {
        // The reload lock keeps an unload from clearing the decoder and references mid-reload.
        profileLock.lock();
        try {
        	// Package-private. Does nothing when no profile is loaded.
        	Profile currentProfile = profile.get();
            if (null == currentProfile) {
                return;
            }
            long start = System.currentTimeMillis();
            Profile.configurationUpdateTime();
            FS2Logger.alwaysNote("Profile unloading procedure initiated.");
            this.profileDecoder.clear();
            // Both references are cleared before retransformation, so the JMX profile is dropped as
            // well.
            profile.set(null);
            this.jmxProfile.set(null);
        
            GardedorTransformer.retransform(currentProfile.getInstrumentedClassesMap());
            // Integer division; for example, 1999 ms is reported as 1 s.
            FS2Logger.alwaysNote(String.format("Profile unloading procedure completed in %d s.", (System.currentTimeMillis() - start) / 1000));
        } finally {
            profileLock.unlock();
        }
    }


    /**
     * Unloads the current profile if it is identified by the given uuid pair.
     *
     * @param uuid1
     * @param uuid2
     * @return true if the profile was unloaded
     */
    public boolean deactivateProfile(long uuid1, long uuid2) {
        Profile currentProfile = profile.get();
        if (null == currentProfile) {
            FS2Logger.warn("No profile to unload.");
            return false;
        }
        // Both halves of the uuid pair must match.
        if (currentProfile.getUuid1() == uuid1 && currentProfile.getUuid2() == uuid2) {
            unloadProfile();
            return true;
        }

        FS2Logger.warn(String.format("No such profile [%s.%s] to unload.", Long.toHexString(uuid1), Long.toHexString(uuid2)));
        return false;
    }

    /**
     * Parses the profile raw data and reloads the profiles.
     *
     * @param bb
     * @return true on success
     */
    public boolean reloadProfile(final ByteBuffer bb) {
        if (null == bb) {
            FS2Logger.error("Unable to reload profile. No data.");
            return false;
        }

        // tryLock does not wait: a concurrent caller gets false at once instead of queueing a
        // second reload.
        if (profileLock.tryLock()) {
            try {
                FS2Logger.alwaysNote("Profile reload procedure initiated.");
                try {
                    // Position reset to 0, so a buffer that was already read is parsed from its
                    // start.
                    bb.rewind(); // reset the array position
                    profileDecoder.parse(bb);

                    // Started after parsing, so the reported time covers only the two reloads.
                    long start = System.currentTimeMillis();
                    // The JMX profile is applied first. If the instrumentation reload then throws,
                    // the new JMX profile stays in effect and false is returned.
                    reloadJmxProfile(profileDecoder.getJmxProfile());
                    reloadInstrumentationProfile(profileDecoder.getProfile());

                    FS2Logger.info(">>>>>>>>>>>>>>>>>>>>>>>>> Profile reload success <<<<<<<<<<<<<<<<<<<<<<<<<\n");
                    FS2Logger.info(String.format("Profile reload time: %d s", (System.currentTimeMillis() - start) / 1000));
                    FS2Logger.fine(profile.get().toString());
                } catch (Throwable e) {
                    FS2Logger.warn(">>>>>>>>>>>>>>>>>>>>>>>>> Profile reload failure <<<<<<<<<<<<<<<<<<<<<<<<<\n");
                    FS2Logger.error(e);
                    return false;
                }
            } finally {
                profileLock.unlock();
            }
        } else {
            FS2Logger.warn("Unable to reload profile. Operation already in progress.");
            return false;
        }

        return true;
    }

    /**
     * @return whether a profile is currently loaded.
     */
    public boolean profileExists() {
        return null != profile.get();
    }

    /**
     * @return the profile's hash.
     */
    public long getProfileHash() {
        // Taken from the decoder, not from the current profile; the decoder is cleared on unload.
        return profileDecoder.getHash();
    }
    
    public Profile getCurrentProfile() {
        return profile.get();
    }

	/**
	 * Exposes the live reference; a set through it bypasses profileLock.
	 */
	public AtomicReference<Profile> getProfileRef() {
		return profile;
	}

    public ProfileJMX getCurrentJmxProfile() {
        return jmxProfile.get();
    }

    /**
     * Writes the current profile's instrumented methods to a file in the agent's home directory.
     */
    public void dumpInstrumentedMethods(SymbolsRegistry symbolsRegistry) {
        Profile c = profile.get();
        if (null == c) {
            FS2Logger.warn("No profile in use. No instrumented methods to dump.");
            return;
        }
        File output = new File(Manager.getInstance().getGardedorHome(), "instrumented-methods.txt");
        c.dumpInstrumentedMethods(output, symbolsRegistry);
        FS2Logger.info("Instrumented methods dumped to: " + output.getAbsolutePath());
    }
}
