/*
 * Static helpers of unrelated kinds that share no state with one another. They cover argument
 * checks, Java-to-Kotlin type-name tables, parsing an email action link into a credential, cache
 * file paths, a scan of PNG-framed input for an embedded Rou payload, merging result nodes, a
 * binary search over line offsets, message-channel registration and hex decoding. The only mutable
 * shared state is the static AudioManager cache; getAudioManager guards it with the class lock.
 * The object pool is built once when the class initializes.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

import java.io.EOFException;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public abstract class Utils {

    /**
     * Created in the static initializer, so it exists before any static method of this class runs.
     */
    public static final ObjectPool pool;

    static {
        pool = new ObjectPool(14);
    }

    /**
     * The property string becomes the Wrapper's first constructor argument and the source its
     * second, after being wrapped in a ByteSourceWrapper.
     */
    public static final Wrapper createWrapper(ByteSource source, String readOnlyProperty) {
        return new Wrapper(readOnlyProperty, new ByteSourceWrapper(source));
    }

    /**
     * Zero passes. A negative value such as -3 with name "offset" throws IllegalArgumentException
     * with the message "offset (-3) must be >= 0".
     */
    public static void requireNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " (" + value + ") must be >= 0");
        }
    }

    /**
     * Throws ArithmeticException when the condition is false; the message refers to the
     * UNNECESSARY rounding mode of java.math.RoundingMode.
     */
    public static void checkExact(boolean condition) {
        if (!condition) {
            throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
        }
    }

    /**
     * Maps a Java type name to its Kotlin qualified name, for example "int" or "java.lang.Integer"
     * to "kotlin.Int". Primitive names and their boxed classes give the same result. Nested types
     * use the binary name with '$', as in "java.util.Map$Entry". Any unlisted name returns null,
     * and a null argument throws NullPointerException because switching on a null String does.
     */
    public static String mapToKotlinClass(String type) {
        switch (type) {
            case "boolean":
            case "java.lang.Boolean":
                return "kotlin.Boolean";
            case "byte":
            case "java.lang.Byte":
                return "kotlin.Byte";
            case "char":
            case "java.lang.Character":
                return "kotlin.Char";
            case "short":
            case "java.lang.Short":
                return "kotlin.Short";
            case "int":
            case "java.lang.Integer":
                return "kotlin.Int";
            case "float":
            case "java.lang.Float":
                return "kotlin.Float";
            case "long":
            case "java.lang.Long":
                return "kotlin.Long";
            case "double":
            case "java.lang.Double":
                return "kotlin.Double";

            case "java.lang.Object":
                return "kotlin.Any";

            case "java.lang.Number":
                return "kotlin.Number";

            case "java.lang.String":
                return "kotlin.String";

            case "java.lang.annotation.Annotation":
                return "kotlin.Annotation";

            case "java.lang.CharSequence":
                return "kotlin.CharSequence";

            case "java.lang.Throwable":
                return "kotlin.Throwable";

            case "java.lang.Cloneable":
                return "kotlin.Cloneable";

            case "java.lang.Comparable":
                return "kotlin.Comparable";

            case "java.lang.Enum":
                return "kotlin.Enum";

            case "kotlin.jvm.internal.EnumCompanionObject":
                return "kotlin.Enum.Companion";

            case "kotlin.jvm.functions.Function0":
                return "kotlin.Function0";
            case "kotlin.jvm.functions.Function1":
                return "kotlin.Function1";
            case "kotlin.jvm.functions.Function2":
                return "kotlin.Function2";
            case "kotlin.jvm.functions.Function3":
                return "kotlin.Function3";
            case "kotlin.jvm.functions.Function4":
                return "kotlin.Function4";
            case "kotlin.jvm.functions.Function5":
                return "kotlin.Function5";
            case "kotlin.jvm.functions.Function6":
                return "kotlin.Function6";
            case "kotlin.jvm.functions.Function7":
                return "kotlin.Function7";
            case "kotlin.jvm.functions.Function8":
                return "kotlin.Function8";
            case "kotlin.jvm.functions.Function9":
                return "kotlin.Function9";
            case "kotlin.jvm.functions.Function10":
                return "kotlin.Function10";
            case "kotlin.jvm.functions.Function11":
                return "kotlin.Function11";
            case "kotlin.jvm.functions.Function12":
                return "kotlin.Function12";
            case "kotlin.jvm.functions.Function13":
                return "kotlin.Function13";
            case "kotlin.jvm.functions.Function14":
                return "kotlin.Function14";
            case "kotlin.jvm.functions.Function15":
                return "kotlin.Function15";
            case "kotlin.jvm.functions.Function16":
                return "kotlin.Function16";
            case "kotlin.jvm.functions.Function17":
                return "kotlin.Function17";
            case "kotlin.jvm.functions.Function18":
                return "kotlin.Function18";
            case "kotlin.jvm.functions.Function19":
                return "kotlin.Function19";
            case "kotlin.jvm.functions.Function20":
                return "kotlin.Function20";
            case "kotlin.jvm.functions.Function21":
                return "kotlin.Function21";
            case "kotlin.jvm.functions.Function22":
                return "kotlin.Function22";

            case "java.util.Collection":
                return "kotlin.collections.Collection";

            case "java.util.Iterator":
                return "kotlin.collections.Iterator";

            case "java.util.ListIterator":
                return "kotlin.collections.ListIterator";

            case "java.util.List":
                return "kotlin.collections.List";

            case "java.util.Map$Entry":
                return "kotlin.collections.Map.Entry";

            case "java.util.Map":
                return "kotlin.collections.Map";

            case "java.util.Set":
                return "kotlin.collections.Set";

            case "java.lang.Iterable":
                return "kotlin.collections.Iterable";

            case "kotlin.jvm.internal.BooleanCompanionObject":
                return "kotlin.Boolean.Companion";
            case "kotlin.jvm.internal.ByteCompanionObject":
                return "kotlin.Byte.Companion";
            case "kotlin.jvm.internal.CharCompanionObject":
                return "kotlin.Char.Companion";
            case "kotlin.jvm.internal.ShortCompanionObject":
                return "kotlin.Short.Companion";
            case "kotlin.jvm.internal.IntCompanionObject":
                return "kotlin.Int.Companion";
            case "kotlin.jvm.internal.LongCompanionObject":
                return "kotlin.Long.Companion";
            case "kotlin.jvm.internal.FloatCompanionObject":
                return "kotlin.Float.Companion";
            case "kotlin.jvm.internal.DoubleCompanionObject":
                return "kotlin.Double.Companion";
            case "kotlin.jvm.internal.StringCompanionObject":
                return "kotlin.String.Companion";
        }
        return null;
    }

    /**
     * Returns a credential only for a non-empty link whose parsed key maps to code 4. A null or
     * empty link, one that EmailActionLink rejects, or a key with another code gets a log line and
     * a null result.
     */
    public static EmailCredential buildEmailLinkCredential(String apiKey, String actionCodeUrl) {
        boolean isEmailLink = false;
        if (!TextUtils.isEmpty(actionCodeUrl)) {
            // Reached only for a non-empty link, so this check cannot fail here.
            Preconditions.checkNotEmpty(actionCodeUrl);
            EmailActionLink link = null;
            try {
                link = new EmailActionLink(actionCodeUrl);
            } catch (IllegalArgumentException e) {
                // An unparsable link is simply not an email link
            }
            // For example, a key absent from CODES_BY_KEY is treated as 3 and gives null, while a
            // key mapped to 4 yields a credential built from the API key and the full link.
            if (link != null) {
                Map<String, Integer> codes = EmailActionLink.CODES_BY_KEY;
                String key = link.key;
                // Unknown keys count as code 3; only code 4 marks an email sign-in link
                if ((codes.containsKey(key) ? codes.get(key) : 3) == 4) {
                    isEmailLink = true;
                }
            }
        }
        if (isEmailLink) {
            return new EmailCredential(false, apiKey, null, actionCodeUrl, null);
        }
        Logger.log("Given link is not a valid email link. Please use FirebaseAuth#isSignInWithEmailLink(String) to determine this before calling this function");
        return null;
    }

    /**
     * Ensures the folder exists, deleting a plain file that sits at that path first, then returns
     * a File for the name inside it. The file itself is not created on disk, and the results of
     * delete and mkdirs are not checked.
     */
    public static File getOrCreateFile(String cacheFolder, String fileNameWithExtension) {
        File cacheDirFile = new File(cacheFolder);
        if (cacheDirFile.isFile()) cacheDirFile.delete();
        if (!cacheDirFile.exists()) cacheDirFile.mkdirs();
        return new File(cacheDirFile, fileNameWithExtension);
    }

    /**
     * Scans input framed as PNG chunks, without consuming any of it, for a "roUd" chunk. It
     * returns the byte span of that chunk's payload after a one-byte version, or null when the
     * input lacks the PNG signature, ends inside it, or reaches IEND first. Every exit resets the
     * peek position, so the caller's reader is left as it was.
     */
    public static MetadataSpan readRouMetadata(ExtractorInput input) throws ParserException {

        // The 8-byte buffer holds first the signature and then each chunk's 4-byte big-endian
        // length followed by its 4-byte type.
        byte[] buffer = new byte[8];
        byte[] dataBuffer = new byte[1];

        // Starts peeking at the current read position, which getPosition later reports as the base
        // of every offset.
        input.resetPeekPosition();
        try {
            boolean peeked;
            try {
                peeked = input.peekFully(buffer, 0, buffer.length, true);
            } catch (Exception e) {
                // Input ending inside the signature means there is no Rou header
                if (e instanceof EOFException) {
                    return null;
                }
                throw e;
            }
            // The loop below starts right after the signature; totalPngBytes counts those 8 bytes
            // plus every chunk skipped so far.
            if (!peeked || !Arrays.equals(buffer, MetadataSpan.PNG_SIGNATURE)) {
                return null;
            }

            long signatureEnd = input.getPosition();
            int totalPngBytes = 8;
            // Both limits cap the work done on corrupt input: at most 128 chunks, and 64 KiB of
            // header before the payload.
            for (int atomCount = 0; ; atomCount++) {
                if (atomCount >= 128) {
                    throw ParserException.create(null, "Too many Rou PNG chunks");
                }

                // 9 is the next chunk's 8-byte header plus the version byte, so the payload must
                // start within the 64 KiB limit.
                if (totalPngBytes + 9 > 65536) {
                    throw ParserException.create(null, "Rou PNG header exceeds limit");
                }

                // Reads the next chunk's length and type at the current peek position; the skip at
                // the end of the loop positions the next iteration just past the previous CRC.
                input.peek(0, buffer.length, buffer);
                long chunkLength = 0;
                byte[] chunkLengthBytes = new byte[4];

                // Copies buffer[0..3] and stops at index 3, so only the length bytes reach the
                // array.
                for (int i = 0; i < 8; i++) {
                    chunkLengthBytes[i] = buffer[i];
                    if (i == 3) {
                        break;
                    }
                }

                // Masking with 0xFF keeps the bytes unsigned; bytes 00 00 01 00 give a length of
                // 256.
                for (byte currentByte : chunkLengthBytes) {
                    chunkLength = (chunkLength << 8) | ((long) currentByte & 0xFF);
                }

                String chunkType = new String(buffer, 4, 4, TextEncoding.CHARSET);

                // The media payload lives in the roUd chunk
                if (chunkType.equals("roUd")) {
                    // The chunk must hold the version byte plus at least one payload byte, and the
                    // payload, which is the length minus one, may not exceed 64 MiB.
                    if (chunkLength <= 1 || chunkLength - 1 > 67108864L) {
                        throw ParserException.create(null, "Invalid Rou payload length");
                    }
                    // Reads the first data byte after the chunk header, which must be version 0.
                    input.peek(0, dataBuffer.length, dataBuffer);
                    if (dataBuffer[0] != 0) {
                        throw ParserException.create(null, "Unsupported Rou media version");
                    }
                    // Skips the signature, every earlier chunk, this chunk's 8-byte header and the
                    // version byte. For example, with a read position of 0 and roUd as the first
                    // chunk with length 100, the start is 0 + 8 + 9 = 17.
                    long payloadStart = signatureEnd + totalPngBytes + 9L;
                    // The end is the start plus the payload length (the chunk length minus the
                    // version byte); in the example it is 17 + 99 = 116.
                    return new MetadataSpan(payloadStart, chunkLength + payloadStart - 1);
                }

                if (chunkType.equals("IEND")) {
                    return null;
                }

                // PNG stores chunk length, type, data and checksum in a fixed envelope
                if (totalPngBytes + chunkLength + 12 > 65536L) {
                    // The 12 counted per chunk are the 4-byte length, 4-byte type and 4-byte CRC
                    // around the data.
                    throw ParserException.create(null, "Rou PNG header exceeds limit");
                }
                // The 8 header bytes were already peeked, so only the data and CRC remain to skip.
                input.advancePeekPosition((int) chunkLength + 4); // PNG chunk data + CRC
                totalPngBytes += (int) chunkLength + 12;
            }
        } finally {
            input.resetPeekPosition();
        }
    }

    /**
     * With no existing node, a null array returns null, a single name returns that child directly,
     * and two or more names are gathered into a new ResultNode in array order. An empty array also
     * returns null, since no branch assigns a node. With an existing node, every named child is
     * appended to it and the same node is returned. A name missing from the map adds a null child.
     */
    public static ResultNode combineResults(ResultNode combinedResultNode, String[] leavesNames, Map<String, ResultNode> childrenMap) {
        if (combinedResultNode == null) {
            if (leavesNames == null) return null;
            if (leavesNames.length == 1) return childrenMap.get(leavesNames[0]);
            if (leavesNames.length > 1) {
                combinedResultNode = new ResultNode();
                for (String leafName : leavesNames) {
                    combinedResultNode.add(childrenMap.get(leafName));
                }
            }
        } else {
            if (leavesNames != null && leavesNames.length == 1) {
                combinedResultNode.add(childrenMap.get(leavesNames[0]));
            } else if (leavesNames != null && leavesNames.length > 1) {
                for (String leafName : leavesNames) {
                    combinedResultNode.add(childrenMap.get(leafName));
                }
            }
        }

        return combinedResultNode;
    }

    /**
     * Searches the ascending offsets array for index + 1 within the first entries.length slots. It
     * returns the slot holding that value, or otherwise the slot where it would be inserted. With
     * offsets {0, 5, 10}: index 4 looks for 5 and returns 1, while index 6 looks for 7 and returns
     * 2.
     */
    public static final int binarySearch(LineOffsets container, int index) {
        int offset = index + 1;
        int low = 0;
        for (int high = container.entries.length - 1; low <= high; ) {
            // An unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int midVal = container.offsets[mid];
            if (midVal < offset) {
                low = mid + 1;
            } else if (midVal > offset) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // Not found: the insertion point
        return low;
    }

    /**
     * Registers a message handler on eleven channels named under the AdsRequest prefix, or clears
     * all of them when the handler is null. Each channel passes a different selector number to
     * ChannelHandler, so the selectors do not follow the order of registration. All channels share
     * one codec, taken from the handler's provider, or a StandardCodec when there is no handler.
     */
    public static void setUpAdsRequest(BinaryMessenger messenger, ApiHandler handler) {

        MessageCodec codec;
        MessageChannel channel;

        if (handler != null) {
            codec = handler.provider.getCodec();
        } else {
            codec = new StandardCodec(4);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setAdTagUrl", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 0));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setContentProgressProvider", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 3));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setAdWillAutoPlay", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 4));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setAdWillPlayMuted", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 5));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setAdsResponse", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 6));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setContentDuration", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 7));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setContentKeywords", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 8));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setContentTitle", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 9));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setContinuousPlayback", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 10));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setLiveStreamPrefetchSeconds", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 1));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, "dev.flutter.pigeon.interactive_media_ads.AdsRequest.setVastLoadTimeout", codec, null);
        if (handler != null) {
            channel.setMessageHandler(new ChannelHandler(handler, 2));
        } else {
            channel.setMessageHandler(null);
        }

    }

    /**
     * Accepts the same names as mapToKotlinClass and returns the last segment of that method's
     * result. For example, "java.util.Map$Entry" gives "Entry", and every companion-object class
     * gives "Companion". Unlisted names give null.
     */
    public static String getKotlinSimpleName(String qualifiedName) {
        String simpleName = null;
        switch (qualifiedName) {
            case "boolean":
            case "java.lang.Boolean":
                simpleName = "Boolean";
                break;
            case "byte":
            case "java.lang.Byte":
                simpleName = "Byte";
                break;
            case "char":
            case "java.lang.Character":
                simpleName = "Char";
                break;
            case "short":
            case "java.lang.Short":
                simpleName = "Short";
                break;
            case "int":
            case "java.lang.Integer":
                simpleName = "Int";
                break;
            case "float":
            case "java.lang.Float":
                simpleName = "Float";
                break;
            case "long":
            case "java.lang.Long":
                simpleName = "Long";
                break;
            case "double":
            case "java.lang.Double":
                simpleName = "Double";
                break;

            case "java.lang.Object":
                simpleName = "Any";
                break;

            case "java.lang.Number":
                simpleName = "Number";
                break;

            case "kotlin.jvm.internal.BooleanCompanionObject":
            case "kotlin.jvm.internal.ByteCompanionObject":
            case "kotlin.jvm.internal.CharCompanionObject":
            case "kotlin.jvm.internal.ShortCompanionObject":
            case "kotlin.jvm.internal.IntCompanionObject":
            case "kotlin.jvm.internal.LongCompanionObject":
            case "kotlin.jvm.internal.FloatCompanionObject":
            case "kotlin.jvm.internal.DoubleCompanionObject":
            case "kotlin.jvm.internal.StringCompanionObject":
            case "kotlin.jvm.internal.EnumCompanionObject":
                simpleName = "Companion";
                break;

            case "java.lang.String":
                simpleName = "String";
                break;

            case "java.lang.annotation.Annotation":
                simpleName = "Annotation";
                break;

            case "java.lang.CharSequence":
                simpleName = "CharSequence";
                break;

            case "java.lang.Throwable":
                simpleName = "Throwable";
                break;

            case "java.lang.Cloneable":
                simpleName = "Cloneable";
                break;

            case "java.lang.Comparable":
                simpleName = "Comparable";
                break;

            case "java.lang.Enum":
                simpleName = "Enum";
                break;

            case "java.util.Map$Entry":
                simpleName = "Entry";
                break;

            case "kotlin.jvm.functions.Function0":
                simpleName = "Function0";
                break;
            case "kotlin.jvm.functions.Function1":
                simpleName = "Function1";
                break;
            case "kotlin.jvm.functions.Function2":
                simpleName = "Function2";
                break;
            case "kotlin.jvm.functions.Function3":
                simpleName = "Function3";
                break;
            case "kotlin.jvm.functions.Function4":
                simpleName = "Function4";
                break;
            case "kotlin.jvm.functions.Function5":
                simpleName = "Function5";
                break;
            case "kotlin.jvm.functions.Function6":
                simpleName = "Function6";
                break;
            case "kotlin.jvm.functions.Function7":
                simpleName = "Function7";
                break;
            case "kotlin.jvm.functions.Function8":
                simpleName = "Function8";
                break;
            case "kotlin.jvm.functions.Function9":
                simpleName = "Function9";
                break;
            case "kotlin.jvm.functions.Function10":
                simpleName = "Function10";
                break;
            case "kotlin.jvm.functions.Function11":
                simpleName = "Function11";
                break;
            case "kotlin.jvm.functions.Function12":
                simpleName = "Function12";
                break;
            case "kotlin.jvm.functions.Function13":
                simpleName = "Function13";
                break;
            case "kotlin.jvm.functions.Function14":
                simpleName = "Function14";
                break;
            case "kotlin.jvm.functions.Function15":
                simpleName = "Function15";
                break;
            case "kotlin.jvm.functions.Function16":
                simpleName = "Function16";
                break;
            case "kotlin.jvm.functions.Function17":
                simpleName = "Function17";
                break;
            case "kotlin.jvm.functions.Function18":
                simpleName = "Function18";
                break;
            case "kotlin.jvm.functions.Function19":
                simpleName = "Function19";
                break;
            case "kotlin.jvm.functions.Function20":
                simpleName = "Function20";
                break;
            case "kotlin.jvm.functions.Function21":
                simpleName = "Function21";
                break;
            case "kotlin.jvm.functions.Function22":
                simpleName = "Function22";
                break;

            case "java.util.Collection":
                simpleName = "Collection";
                break;

            case "java.util.Iterator":
                simpleName = "Iterator";
                break;

            case "java.util.ListIterator":
                simpleName = "ListIterator";
                break;

            case "java.util.List":
                simpleName = "List";
                break;

            case "java.util.Map":
                simpleName = "Map";
                break;

            case "java.util.Set":
                simpleName = "Set";
                break;

            case "java.lang.Iterable":
                simpleName = "Iterable";
                break;

        }
        return simpleName;
    }

    /**
     * Works like getOrCreateFile, except that ".temp" is appended to the name, so "clip" becomes
     * "clip.temp".
     */
    public static File getTempFile(String cacheFolder, String name) {
        File cacheDirFile = new File(cacheFolder);
        if (cacheDirFile.isFile()) cacheDirFile.delete();
        if (!cacheDirFile.exists()) cacheDirFile.mkdirs();
        return new File(cacheDirFile, StringUtil.concat(name, ".temp"));
    }

    public static AudioManager audioManager;

    /**
     * Synchronized on the class, so the cache is read and written under one lock. That lock stays
     * held while this thread waits for the executor.
     */
    public static synchronized AudioManager getAudioManager(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            audioManager = null;
        }

        if (audioManager != null) {
            return audioManager;
        } else {
            // Uses the executor only on a thread that has a Looper other than the main one.
            // Threads without a Looper, and the main thread, call getSystemService directly.
            if (Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper()) {
                // Off the main thread the manager is created on the executor while this thread waits
                ResultWaiter waiter = new ResultWaiter();
                Executors2.getExecutor().execute(new ContextRunnable(3, appContext, waiter));
                // Blocks until the runnable signals the waiter; the result is expected in the
                // static audioManager field, and if that field is still null a
                // NullPointerException is thrown.
                waiter.await();
                if (audioManager == null) throw null;
                return audioManager;
            } else {
                // The result is cached before the null check, so a null service is stored and then
                // raises NullPointerException through throw null.
                AudioManager m = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager = m;
                if (m == null) throw null;
                return m;
            }
        }
    }

    public static boolean initialized;
    public static Method cachedMethod;

    public static final Object lock = new Object();

    /**
     * True for null and for ""; a string of spaces is not empty.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Decodes pairs of hex digits, high nibble first, in either case. For example, "0aFF" gives
     * {0x0A, (byte) 0xFF}, which is {10, -1}. Odd length, or any character Character.digit rejects
     * for radix 16, logs and returns null. An empty string gives an empty array, and null throws
     * NullPointerException.
     */
    public static byte[] hexToBytes(String hex) {
        if ((hex.length() & 1) == 0) {
            byte[] bytes = new byte[hex.length() >> 1];
            for (int i = 0; i < bytes.length; i++) {
                // Each output byte i comes from the characters at 2i and 2i + 1.
                int index = i << 1;
                int high = Character.digit(hex.charAt(index), 16);
                int low = Character.digit(hex.charAt(index + 1), 16);
                if (high != -1 && low != -1) {
                    bytes[i] = (byte) ((high << 4) + low);
                } else {
                    Logger.log("input is not hexadecimal");
                    return null;
                }
            }
            return bytes;
        } else {
            Logger.log("Expected a string of even length");
            return null;
        }
    }

    /**
     * Indices 0 to 5 map to index + 2, from 2 to 7. Every other value, including negatives and 6
     * or more, maps to 8; for example, 3 gives 5 and -1 gives 8.
     */
    public static int indexToCount(int index) {
        switch (index) {
            case 0: return 2;
            case 1: return 3;
            case 2: return 4;
            case 3: return 5;
            case 4: return 6;
            case 5: return 7;
            default: return 8;
        }
    }
}
