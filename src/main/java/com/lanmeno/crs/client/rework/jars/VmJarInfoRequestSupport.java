/*
 * The backend's request for the details of one jar. Client builds it from an answer and
 * ServerRequestsService hands it to listeners. It names the jar by central directory hash and
 * name, and its level says how much to send.
 */
package com.lanmeno.crs.client.rework.jars;

/**
 * The backend's request for the details of one jar.
 */
public final class VmJarInfoRequestSupport {

    private VmJarInfoRequestSupport() {
    }

    public static class VmJarInfoRequest {

        public enum DetailsLevel {
            NONE,
            /**
             * Asks for the per-entry hashes that prepareDetailed adds.
             */
            ALL_HASHES
        }

        private final String centralDirectoryHash;
        private final String jarName;
        private final DetailsLevel detailsLevel;

        public VmJarInfoRequest(String centralDirectoryHash, String jarName, DetailsLevel detailsLevel) {
            this.centralDirectoryHash = centralDirectoryHash;
            this.jarName = jarName;
            this.detailsLevel = detailsLevel;
        }

        public String getCDHash() {
            return centralDirectoryHash;
        }

        /**
         * Returns the jar name taken from the request's jarName field.
         */
        public String getPath() {
            return jarName;
        }

        public DetailsLevel getDetailsLevel() {
            return detailsLevel;
        }

        @Override
        public String toString() {
            return "VmJarInfoRequest[" + centralDirectoryHash + ":" + jarName + ", " + detailsLevel + "]";
        }
    }
}
