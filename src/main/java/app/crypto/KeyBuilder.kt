/*
 * KeyBuilder keeps four untyped slots, and the kind passed to each constructor decides what those
 * slots hold. Every method reads the slots back by casting them, so it only works on an object
 * built by the matching constructor; any other object throws ClassCastException when the method
 * runs. The kind 8 constructor wires a camera capture pipeline of readers, surfaces and edges into
 * a CaptureNode, and configureSurfaces later closes those surfaces and readers. The kind 3
 * constructor sets up an AES-GCM storage cipher whose key is kept wrapped in shared preferences,
 * and encrypt, decrypt and deleteKey use it. The setters and build methods act as builders that
 * validate MAC, EAX, GCM and CTR-HMAC parameters, and the other kinds hold registry maps,
 * migration callbacks, store initialisation state or emoji metadata.
 */
package app.crypto

import adapters.ListenerAdapter
import aead.AeadVariant
import aead.CtrHmacKey
import aead.CtrHmacParameters
import aead.EaxParameters
import aead.GcmParameters
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.util.Base64
import android.util.Log
import android.util.Size
import android.util.SparseArray
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import binary.Bytes
import cameracore.CameraHandle
import cameracore.ImageCaptureConfig
import cameracore.ImageInputConfig
import cameracore.ImageSource
import cameracore.UseCaseConfig
import capture.CaptureCallbackBundle
import capture.CaptureInput
import capture.ProcessingNode
import capture.SurfaceCloser
import captureconfig.CaptureConfigBuilder
import channels.OverflowPolicy
import checks.Checks
import collections.GrowableArray
import collections.KeyedArray
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipher
import core.Controller
import core.OptionUnpacker
import core.Session
import core.StringUtil
import coroutinecontext.EmptyContext
import coroutines.CompletionSignal
import coroutines.Scope
import coroutines.Task
import coroutines.TaskKey
import di.Factory
import edges.ConsumerEdge
import emoji.EmojiMetadata
import emoji.EmojiNode
import failures.Failures
import flows.BlockFlow
import fonts.MetadataList
import futures.FutureUtil
import handlers.CompletionAction
import imaging.ClosingImageReader
import imaging.MetadataImageReader
import imaging.NodeConsumer
import imaging.ReadySurface
import inject.Provider
import io.flutter.embedding.engine.FlutterJNI
import keysets.KeyParser
import keysets.OutputPrefixes
import keysets.ParametersParser
import keysets.ParametersSerialization
import keysets.ParserIndex
import keysets.SerializationRegistry
import keysets.SerializedData
import lists.ListUtil
import loading.Strategy
import macparams.HashType
import macparams.MacParameters
import macparams.MacVariant
import options.ExecutorOptions
import options.TargetOptions
import results.ResultSink
import runtime.Dependency
import shared.Block
import shared.Operation
import shared.Wrapper
import signals.Token
import store.CompletionHandler
import store.StoreImpl
import store.StoreState
import sync.Lock
import util.CallbackUtil
import util.ChannelFactory
import util.ExecutorUtil
import util.ImageReaderFactory
import util.Preconditions
import util.ThreadChecks
import java.io.File
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.channels.Channel

// Multi-purpose holder: what the four slots hold depends on kind.
class KeyBuilder(
  val kind: Int,
  z: Boolean
) : MigrationCallback, StorageCipher, ResultSink, Factory {

  /**
   * The slots are nullable because the build methods use null to mean "not set yet" and report the
   * first missing slot through Checks.fail.
   */
  var first: Any? = null
  var second: Any? = null
  var third: Any? = null
  var fourth: Any? = null

  /**
   * Must run on the main thread. It stores the config in first, a fresh CaptureNode in second, a
   * ProcessingNode in third and the CaptureInput in fourth, then connects the reader surfaces and
   * listeners to that node.
   */
  constructor(
    config: ImageCaptureConfig,
    size: Size,
    characteristics: CameraCharacteristics,
    z: Boolean
  ) : this(8, false) {
    ThreadChecks.checkMainThread()
    this.first = config
    // With no unpacker, the failure names the config's target name, or config.toString() when no
    // name is set, and construction ends with a NullPointerException.
    val unpacker = config.retrieveOption(UseCaseConfig.CAPTURE_CONFIG_UNPACKER, null) as OptionUnpacker?
    if (unpacker == null) {
      Failures.withValue(
        "Implementation is missing option unpacker for ",
        config.retrieveOption(TargetOptions.TARGET_NAME, config.toString()) as String?
      )
      throw NullPointerException()
    }
    val builder = CaptureConfigBuilder()
    unpacker.unpack(config, builder)
    builder.build()
    val node = CaptureNode(14)
    this.second = node
    // When the config has no EXECUTOR option, ExecutorUtil.defaultExecutor() is used.
    // requireNonNull still rejects a null stored explicitly under the option.
    val executor = config.retrieveOption(ExecutorOptions.EXECUTOR, ExecutorUtil.defaultExecutor()) as Executor?
    Objects.requireNonNull(executor)
    val processing = ProcessingNode(executor, characteristics)
    this.third = processing
    val formats = ArrayList<Int>()
    // A nonzero capture-mode flag requests two outputs, RAW_SENSOR and JPEG. That gives
    // formats.size of 2 and turns on the secondary reader below.
    if ((config.retrieveOption(ImageInputConfig.CAPTURE_MODE_FLAG, 0) as Int) != 0) {
      formats.add(ImageFormat.RAW_SENSOR)
      formats.add(ImageFormat.JPEG)
    } else {
      // With a single output, an explicit BUFFER_FORMAT wins. Otherwise OUTPUT_FORMAT is kept only
      // when it is JPEG_R or RAW_SENSOR, and any other value or no value gives JPEG. For example,
      // OUTPUT_FORMAT set to YUV produces JPEG.
      val bufferFormat = config.retrieveOption(ImageCaptureConfig.BUFFER_FORMAT, null) as Int?
      val format: Int
      if (bufferFormat != null) {
        format = bufferFormat
      } else {
        val outputFormat = config.retrieveOption(ImageInputConfig.OUTPUT_FORMAT, null) as Int?
        format = if (outputFormat != null && outputFormat == ImageFormat.JPEG_R) ImageFormat.JPEG_R
        else if (outputFormat != null && outputFormat == ImageFormat.RAW_SENSOR) ImageFormat.RAW_SENSOR else ImageFormat.JPEG
      }
      formats.add(format)
    }
    val inputFormat = config.getInputFormat()
    // Any config that supplies its own reader provider is rejected here, before any reader is
    // created.
    if (config.retrieveOption(ImageCaptureConfig.READER_PROVIDER, null) != null) {
      Checks.unsupported()
      throw NullPointerException()
    }
    // The edge carries capture requests to the node's consumer, which is mode 1 or 2 as chosen
    // below. The errorEdge always goes to mode 3, and both are connected near the end of the
    // constructor.
    val edge = ConsumerEdge()
    val errorEdge = ConsumerEdge()
    val input = CaptureInput(size, inputFormat, formats, z, edge, errorEdge)
    this.fourth = input
    // The node was created a few lines above, so this check passes here. It enforces that input
    // and primaryReader are set only once per node.
    Preconditions.checkState(
      "CaptureNode does not support recreation yet.",
      node.input == null && node.primaryReader == null
    )
    node.input = input
    val callbacks = CaptureCallbackBundle()
    val hasSecondary = formats.size > 1
    val source: ImageSource
    val secondary: MetadataImageReader?
    val consumer: NodeConsumer
    // When z is false, MetadataImageReaders are used and their camera callbacks join the callback
    // bundle. When z is true, a factory-made reader is wrapped, consumer mode 2 is used and no
    // secondary reader exists even when two formats were requested.
    if (!z) {
      if (hasSecondary) {
        // Two readers are needed for two formats: the primary takes JPEG and the secondary takes
        // RAW_SENSOR. Each holds at most 4 images.
        val reader = MetadataImageReader(size.width, size.height, ImageFormat.JPEG, 4)
        source = reader
        CallbackUtil.add(callbacks, reader.cameraCallback)
        secondary = MetadataImageReader(size.width, size.height, ImageFormat.RAW_SENSOR, 4)
        CallbackUtil.add(callbacks, secondary.cameraCallback)
      } else {
        // The single-reader path uses inputFormat from the config, not the format chosen into
        // formats above.
        val reader = MetadataImageReader(size.width, size.height, inputFormat, 4)
        source = reader
        CallbackUtil.add(callbacks, reader.cameraCallback)
        secondary = null
      }
      consumer = NodeConsumer(node, 1)
    } else {
      val handle = ImageReaderFactory.create(size.width, size.height, inputFormat, 4)
      source = Wrapper(22, handle)
      consumer = NodeConsumer(node, 2)
      secondary = null
    }
    val surface = source.getSurface()
    Objects.requireNonNull(surface)
    // Each surface may be assigned only once. A second assignment fails this check.
    Preconditions.checkState("The surface is already set.", input.surface == null)
    input.surface = ReadySurface(surface, size, inputFormat)
    // Images from the primary reader reach the node through ListenerAdapter callbacks that run on
    // the main executor.
    node.primaryReader = ClosingImageReader(source)
    source.setListener(ListenerAdapter(22, node), ExecutorUtil.mainExecutor())
    // The secondary reader exists only when hasSecondary is true and z is false, so this block is
    // skipped on the factory-reader path.
    if (hasSecondary && secondary != null) {
      val secondarySurface = secondary.getSurface()
      Preconditions.checkState("The secondary surface is already set.", input.secondarySurface == null)
      input.secondarySurface = ReadySurface(secondarySurface, size, inputFormat)
      node.secondaryReader = ClosingImageReader(secondary)
      secondary.setListener(ListenerAdapter(22, node), ExecutorUtil.mainExecutor())
    }
    edge.consumer = consumer
    errorEdge.consumer = NodeConsumer(node, 3)
    val quirk = processing.quirks.get(IncorrectJpegMetadataQuirk::class.java) as IncorrectJpegMetadataQuirk?
  }

  /**
   * Places the four values in the slots exactly as given. get() uses this constructor with kind 9.
   */
  constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) : this(kind, false) {
    this.first = first
    this.second = second
    this.third = third
    this.fourth = fourth
  }

  @Throws(
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
  )
  /**
   * Kind 3 keeps the data cipher in first, the SecureRandom in second, the preferences file name
   * in third and the AES key in fourth; encrypt, decrypt and deleteKey read those slots.
   */
  constructor(context: Context, cipher: Cipher?, config: PreferencesConfig) : this(3, false) {
    val name = config.getSharedPreferencesName()
    this.third = name
    val random = SecureRandom()
    this.second = random
    // doFinal is called on keyCipher without an init here. A supplied cipher must therefore
    // already be initialised, to unwrap when a stored key exists and to wrap when none exists.
    val keyCipher = cipher ?: Cipher.getInstance("AES/GCM/NoPadding")
    val sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    // The wrapped key is read under a fixed preference name. The same literal is used when writing
    // below and in deleteKey, so all three must stay identical.
    val string = sharedPreferences.getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
    val spec: SecretKeySpec
    if (string != null) {
      val key = keyCipher.doFinal(Base64.decode(string, Base64.DEFAULT))
      spec = SecretKeySpec(key, "AES")
    } else {
      // A first run draws a fresh 32-byte, AES-256 key. Only its wrapped form is stored,
      // Base64-encoded; apply() writes it asynchronously while the raw key stays in memory.
      val key = ByteArray(32)
      random.nextBytes(key)
      spec = SecretKeySpec(key, "AES")
      val wrapped = keyCipher.doFinal(key)
      val editor = sharedPreferences.edit()
      editor.putString(
        "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK",
        Base64.encodeToString(wrapped, Base64.DEFAULT)
      )
      editor.apply()
    }
    this.fourth = spec
    // A separate AES/GCM instance is created for data, so encrypt and decrypt never reuse
    // keyCipher.
    this.first = Cipher.getInstance("AES/GCM/NoPadding")
  }

  /**
   * The channel is created with capacity Int.MAX_VALUE. A completion handler holding action and
   * this is registered only when the scope's context contains a Task; otherwise nothing reacts to
   * completion.
   */
  constructor(scope: Scope, action: CompletionAction, block: Block) : this(13, false) {
    this.first = scope
    this.second = block
    this.third = ChannelFactory.create(Int.MAX_VALUE)
    this.fourth = Token(18)
    val task = scope.context().get(TaskKey.KEY) as Task?
    if (task != null) {
      task.onCompletion(CompletionHandler(action, this))
    }
  }

  /**
   * Kind 4 sets up a set and two Strategy objects and leaves fourth null. Kind 11 sets up
   * growable, sparse and keyed arrays. Every other kind gets four empty HashMaps.
   */
  constructor(kind: Int) : this(kind, false) {
    when (kind) {
      4 -> {
        val libraryLoader = Strategy(5)
        val libraryFinder = Strategy(4)
        this.first = HashSet<Any?>()
        this.second = libraryLoader
        this.third = libraryFinder
      }
      11 -> {
        this.first = GrowableArray(0)
        this.second = SparseArray<Any?>()
        this.third = KeyedArray()
        this.fourth = GrowableArray(0)
      }
      else -> {
        this.first = HashMap<Any?, Any?>()
        this.second = HashMap<Any?, Any?>()
        this.third = HashMap<Any?, Any?>()
        this.fourth = HashMap<Any?, Any?>()
      }
    }
  }

  /**
   * The registry's maps are copied, so registerParser and registerKeyParser add to this builder's
   * maps (second and fourth) and leave the registry unchanged.
   */
  constructor(registry: SerializationRegistry) : this(1, false) {
    this.first = HashMap(registry.keySerializers)
    this.second = HashMap(registry.parametersParsers)
    this.third = HashMap(registry.parametersSerializers)
    this.fourth = HashMap(registry.keyParsers)
  }

  /**
   * Kind 6 holds the camera, controller, session and data exactly as given.
   */
  constructor(camera: CameraHandle, controller: Controller, session: Session, data: SerializedData) : this(6, false) {
    this.first = camera
    this.second = controller
    this.third = session
    this.fourth = data
  }

  /**
   * Kind 19 keeps the metadata list in first, a char buffer in second, the trie root in third and
   * the typeface in fourth. For example, three entries give a 6-char buffer.
   */
  constructor(typeface: Typeface, list: MetadataList) : this(19, false) {
    this.fourth = typeface
    this.first = list
    this.third = EmojiNode(1024)
    // An offset of 0 means the vector field is absent, so the count is 0. Otherwise the int at the
    // field position is a relative jump to the vector, whose first int is its length.
    val listOffset = list.offset(6)
    val count: Int
    if (listOffset != 0) {
      val vectorPosition = listOffset + list.position
      val start = list.buffer.getInt(vectorPosition) + vectorPosition
      count = list.buffer.getInt(start)
    } else {
      count = 0
    }
    // Two chars are reserved per entry because one id can need a surrogate pair in UTF-16.
    this.second = CharArray(count * 2)
    val listOffset2 = list.offset(6)
    val size: Int
    if (listOffset2 != 0) {
      val vectorPosition = listOffset2 + list.position
      val start = list.buffer.getInt(vectorPosition) + vectorPosition
      size = list.buffer.getInt(start)
    } else {
      size = 0
    }
    for (index in 0 until size) {
      val metadata = EmojiMetadata(this, index)
      val item = metadata.metadataItem()
      val idOffset = item.offset(4)
      // An entry with no id field writes code point 0. Entry i always writes starting at i*2, so
      // short ids leave the second char unused.
      Character.toChars(
        if (idOffset != 0) item.buffer.getInt(idOffset + item.position) else 0,
        this.second as CharArray,
        index * 2
      )
      val item1 = metadata.metadataItem()
      val codepointsOffset = item1.offset(16)
      val length: Int
      if (codepointsOffset != 0) {
        val vectorPosition = codepointsOffset + item1.position
        val start = item1.buffer.getInt(vectorPosition) + vectorPosition
        length = item1.buffer.getInt(start)
      } else {
        length = 0
      }
      // Every entry needs at least one codepoint, or checkArgument throws. The length is then read
      // again for the insert.
      Preconditions.checkArgument("invalid metadata codepoint length", length > 0)
      val root = this.third as EmojiNode
      val item2 = metadata.metadataItem()
      val codepointsOffset2 = item2.offset(16)
      val length2: Int
      if (codepointsOffset2 != 0) {
        val vectorPosition = codepointsOffset2 + item2.position
        val start = item2.buffer.getInt(vectorPosition) + vectorPosition
        length2 = item2.buffer.getInt(start)
      } else {
        length2 = 0
      }
      // The metadata is inserted into the trie over codepoint indices 0 to length-1. For example,
      // two codepoints give put(metadata, 0, 1).
      root.put(metadata, 0, length2 - 1)
    }
  }

  /**
   * The Block created here refers back to this object. The flow uses a buffered channel and
   * suspends senders when that channel is full.
   */
  constructor(provider: Provider, operation: Operation, task: Task) : this(20, false) {
    this.first = provider
    this.second = operation
    this.third = task
    val block = Block(this, null, 11)
    this.fourth = BlockFlow(block, EmptyContext.INSTANCE, Channel.BUFFERED, OverflowPolicy.SUSPEND)
  }

  /**
   * The lock, the completion signal and the copied task list are what collectSafely and
   * collectResults later read.
   */
  constructor(owner: StoreImpl, list: List<*>) : this(12, false) {
    this.fourth = owner
    this.first = Lock()
    this.second = CompletionSignal()
    this.third = ListUtil.copy(list)
  }

  /**
   * Kind 0 serves as a MigrationCallback. It keeps the data in first, the downstream callback in
   * second, the algorithm name in third and the handler in fourth.
   */
  constructor(handler: StorageHandler, data: SerializedData, callback: MigrationCallback, algorithm: String) : this(0, false) {
    this.fourth = handler
    this.first = data
    this.second = callback
    this.third = algorithm
  }

  /**
   * The migration is marked complete for the data before the downstream callback is told, and that
   * callback always receives null.
   */
  override fun onMigrationCompleted(result: Any?) {
    Log.i("FlutterSecureStorage", "Data migration completed successfully!")
    StorageHandler.completeMigration(first as SerializedData)
    (second as MigrationCallback).onMigrationCompleted(null)
  }

  /**
   * As a ResultSink, an error is stored as a fixed code in third, the message in second and the
   * details in fourth. A success is stored in first instead.
   */
  override fun onError(message: String, details: Any?) {
    this.third = "sqlite_error"
    this.second = message
    this.fourth = details
  }

  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class
  )
  /**
   * Every call draws a fresh random 12-byte IV. For example, a 5-byte plaintext gives 12 IV bytes,
   * 5 cipher bytes and a 16-byte tag, 33 bytes in total.
   */
  override fun encrypt(plaintext: ByteArray): ByteArray {
    val iv = ByteArray(12)
    val secureRandom = second as SecureRandom
    secureRandom.nextBytes(iv)
    // The 128 is the tag length in bits. decrypt must use the same value to verify the tag.
    val parameterSpec = GCMParameterSpec(128, iv)

    val cipher = first as Cipher
    val secretKey = fourth as SecretKeySpec
    // The shared cipher is re-initialised on every call, so calls must not overlap.
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec)
    val encrypted = cipher.doFinal(plaintext)

    // Prepend IV to encrypted data
    val combined = ByteArray(iv.size + encrypted.size)
    // decrypt expects the IV first, then the ciphertext followed by the tag.
    System.arraycopy(iv, 0, combined, 0, iv.size)
    System.arraycopy(encrypted, 0, combined, iv.size, encrypted.size)

    return combined
  }

  /**
   * Only the wrapped key is removed, from the preferences file named in third. The next kind 3
   * construction then generates a new key, and data encrypted under the old key can no longer be
   * decrypted.
   */
  override fun deleteKey(context: Context) {
    val prefs = context.getSharedPreferences(
      this.third as String?,
      Context.MODE_PRIVATE
    )

    prefs.edit().remove("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply()
  }

  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class
  )
  /**
   * Expects the layout written by encrypt: the first 12 bytes are the IV, the rest is ciphertext plus
   * tag. Input shorter than 12 bytes throws from arraycopy, and a wrong key or altered bytes throw
   * on tag check.
   */
  override fun decrypt(data: ByteArray): ByteArray {
    val iv = ByteArray(12)
    System.arraycopy(data, 0, iv, 0, 12)

    // For example, 33 input bytes leave 21 here: 5 bytes of ciphertext plus the 16-byte tag that
    // doFinal checks.
    val encrypted = ByteArray(data.size - 12)
    System.arraycopy(data, 12, encrypted, 0, encrypted.size)

    val parameterSpec = GCMParameterSpec(128, iv)

    val cipher = this.first as Cipher
    val secretKey = fourth as SecretKeySpec
    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec)
    return cipher.doFinal(encrypted)
  }

  /**
   * Slots are checked in the order key size, tag size, hash type, then variant. The first one that
   * is null is reported through Checks.fail and the method returns null. After that the key size
   * must be at least 16 bytes, and the tag size must be at least 10 bytes and no more than the
   * hash's digest length.
   */
  @Throws(GeneralSecurityException::class)
  fun buildKeyParameters(): MacParameters? {
    val keySize = this.first as Int?
    if (keySize != null) {
      if ((this.second as Int?) != null) {
        if ((this.third as HashType?) != null) {
          if ((this.fourth as MacVariant?) != null) {
            if (keySize < 16) {
              throw InvalidAlgorithmParameterException(
                String.format("Invalid key size in bytes %d; must be at least 16 bytes", this.first as Int?)
              )
            }
            // Example: SHA256 with a 32-byte tag passes, while a 33-byte tag or a 9-byte tag
            // throws GeneralSecurityException.
            val tagSizeValue = this.second as Int?
            val tagSize: Int = tagSizeValue!!
            val hashType = this.third as HashType?
            if (tagSize < 10) {
              throw GeneralSecurityException(
                String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSizeValue)
              )
            }
            if (hashType == HashType.SHA1) {
              if (tagSize > 20) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSizeValue)
                )
              }
            } else if (hashType == HashType.SHA224) {
              if (tagSize > 28) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSizeValue)
                )
              }
            } else if (hashType == HashType.SHA256) {
              if (tagSize > 32) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSizeValue)
                )
              }
            } else if (hashType == HashType.SHA384) {
              if (tagSize > 48) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSizeValue)
                )
              }
            } else {
              // Any hash type outside the five handled here fails and returns null without
              // throwing.
              if (hashType != HashType.SHA512) {
                Checks.fail("unknown hash type; must be SHA256, SHA384 or SHA512")
                return null
              }
              if (tagSize > 64) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSizeValue)
                )
              }
            }
            // MacParameters takes the variant before the hash type, which is the reverse of the
            // order in slots three and four.
            return MacParameters(
              this.first as Int?,
              this.second as Int?,
              this.fourth as MacVariant?,
              this.third as HashType?
            )
          }
          Checks.fail("variant is not set")
          return null
        }
        Checks.fail("hash type is not set")
        return null
      }
      Checks.fail("tag size is not set")
      return null
    }
    Checks.fail("key size is not set")
    return null
  }

  /**
   * When resetOnError is set, all data is deleted through the handler using the same callback, and
   * the migration is marked complete; the callback's onMigrationFailed is not called. Otherwise
   * the error is wrapped with the algorithm name from third and passed on.
   */
  override fun onMigrationFailed(e: Exception) {
    val callback = this.second as MigrationCallback
    val data = this.first as SerializedData
    Log.e("FlutterSecureStorage", "Data migration failed: " + e.message, e)
    val handler = this.fourth as StorageHandler
    if (handler.options.resetOnError) {
      Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
      handler.deleteAll(data, callback)
      StorageHandler.completeMigration(data)
      return
    }
    Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
    val message = StringUtil.concat(
      "Migration failed after algorithm change (",
      this.third as String?,
      "). Enable resetOnError=true or call deleteAll()."
    )
    callback.onMigrationFailed(Exception(message, e))
  }

  /**
   * Each call resolves all four providers again and returns a new kind 9 object holding the
   * results.
   */
  override fun get(): Any {
    val executor = (this.first as Provider).get() as Executor
    val dependency = (this.second as Provider).get() as Dependency
    val node = (this.third as CaptureNode).get() as CaptureNode
    val otherDependency = (this.fourth as Provider).get() as Dependency
    return KeyBuilder(executor, dependency, node, otherDependency, 9)
  }

  /**
   * Expects the parameters in first, the AES key in second, the HMAC key in third and an optional
   * ID in fourth. A missing AES or HMAC key is reported as "Cannot build without key material".
   */
  fun buildAeadKey(): CtrHmacKey? {
    val parameters = this.first as CtrHmacParameters?
    if (parameters != null) {
      val aesKey = this.second as Wrapper?
      if (aesKey != null) {
        val hmacKey = this.third as Wrapper?
        if (hmacKey != null) {
          // Both key lengths must exactly equal the sizes in the parameters. For example, a
          // 16-byte AES key with aesKeySize 32 fails.
          if (parameters.aesKeySize == (aesKey.content as Bytes).data.size) {
            if (parameters.hmacKeySize == (hmacKey.content as Bytes).data.size) {
              // An ID must be present exactly when the parameters require one. Either kind of
              // mismatch fails without building a key.
              if (parameters.hasIdRequirement() && (this.fourth as Int?) == null) {
                Checks.fail("Cannot create key without ID requirement with parameters with ID requirement")
                return null
              }
              if (!parameters.hasIdRequirement() && (this.fourth as Int?) != null) {
                Checks.fail("Cannot create key with ID requirement with parameters without ID requirement")
                return null
              }
              // NO_PREFIX gives the empty prefix, PREFIXED derives the prefix from the ID, and
              // LEGACY_PREFIXED uses the legacy ID form. Any other variant fails and returns null.
              val variant = parameters.variant
              val prefix: Bytes?
              if (variant == AeadVariant.NO_PREFIX) {
                prefix = OutputPrefixes.EMPTY
              } else if (variant == AeadVariant.PREFIXED) {
                prefix = OutputPrefixes.withId(this.fourth as Int?)
              } else {
                if (variant != AeadVariant.LEGACY_PREFIXED) {
                  Failures.withValue(
                    "Unknown AesCtrHmacAeadParameters.Variant: ",
                    parameters.variant
                  )
                  return null
                }
                prefix = OutputPrefixes.withLegacyId(this.fourth as Int?)
              }
              return CtrHmacKey(
                parameters,
                aesKey,
                hmacKey,
                prefix,
                this.fourth as Int?
              )
            }
            Checks.fail("HMAC key size mismatch")
            return null
          }
          Checks.fail("AES key size mismatch")
          return null
        }
      }
      Checks.fail("Cannot build without key material")
    } else {
      Checks.fail("Cannot build without parameters")
    }
    return null
  }

  /**
   * EAX uses the same slots as the setters: key size in first (setKeySize), IV size in second
   * (setIvSize), tag size in third (setDefaultTagSize) and variant in fourth. The checks run key,
   * IV, variant, then tag.
   */
  fun buildParameters(): EaxParameters? {
    val keySize = this.first as Int?
    if (keySize != null) {
      if ((this.second as Int?) != null) {
        if ((this.fourth as AeadVariant?) != null) {
          if ((this.third as Int?) != null) {
            return EaxParameters(keySize, this.second as Int?, this.third as Int?, this.fourth as AeadVariant?)
          }
          Checks.fail("Tag size is not set")
        } else {
          Checks.fail("Variant is not set")
        }
      } else {
        Checks.fail("IV size is not set")
      }
    } else {
      Checks.fail("Key size is not set")
    }
    return null
  }

  /**
   * GCM uses the same slot layout as EAX, but checks key, variant, IV, then tag, so a builder
   * missing several slots reports a different first error.
   */
  fun buildKeyFormat(): GcmParameters? {
    val keySize = this.first as Int?
    if (keySize != null) {
      if ((this.fourth as AeadVariant?) != null) {
        if ((this.second as Int?) != null) {
          if ((this.third as Int?) != null) {
            return GcmParameters(keySize, this.second as Int?, this.third as Int?, this.fourth as AeadVariant?)
          }
          Checks.fail("Tag size is not set")
        } else {
          Checks.fail("IV size is not set")
        }
      } else {
        Checks.fail("Variant is not set")
      }
    } else {
      Checks.fail("Key size is not set")
    }
    return null
  }

  /**
   * Must run on the main thread. Each surface of the node's input is closed, and the matching
   * reader is closed by a SurfaceCloser on the main executor only after that surface's termination
   * future completes.
   */
  fun configureSurfaces() {
    ThreadChecks.checkMainThread()
    val node = this.second as CaptureNode
    ThreadChecks.checkMainThread()
    val input = Objects.requireNonNull(node.input) as CaptureInput
    val primaryReader = Objects.requireNonNull(node.primaryReader) as ClosingImageReader
    val secondaryReader = node.secondaryReader
    val surface = input.surface
    Objects.requireNonNull(surface)
    surface.close()
    val closedSurface = input.surface
    Objects.requireNonNull(closedSurface)
    // Closing the reader only after termination keeps it open while the camera may still be
    // writing to the surface.
    FutureUtil.nonCancelling(closedSurface.terminationFuture)
      .addListener(ExecutorUtil.mainExecutor(), SurfaceCloser(primaryReader, 0))
    val postviewSurface = input.postviewSurface
    if (postviewSurface != null) {
      postviewSurface.close()
      FutureUtil.nonCancelling(input.postviewSurface.terminationFuture)
        .addListener(ExecutorUtil.mainExecutor(), SurfaceCloser(null, 1))
    }
    // The secondary surface is closed only when two formats were configured, matching the
    // constructor that created it.
    if (input.formats.size > 1) {
      val secondarySurface = input.secondarySurface
      if (secondarySurface != null) {
        secondarySurface.close()
        FutureUtil.nonCancelling(input.secondarySurface.terminationFuture)
          .addListener(ExecutorUtil.mainExecutor(), SurfaceCloser(secondaryReader, 2))
      }
    }
  }

  suspend fun collectResults() {
    val owner = this.fourth as StoreImpl
    // A non-empty init task list is run under the coordinator's lock with this object as context.
    // A null or empty list reads the state directly, with the flag set to false.
    val tasks = this.third as List<*>?
    val state: StoreState = if (tasks != null && !tasks.isEmpty()) {
      owner.coordinator().lock { owner.runInitTasks(this@KeyBuilder) }
    } else {
      StoreImpl.readState(owner, false)
    }
    // The resulting state is always published, whichever path produced it.
    owner.stateHolder.update(state)
  }

  /**
   * The file sits in the app's private "lib" directory from getDir, under the platform-specific
   * library name that System.mapLibraryName produces for "flutter".
   */
  fun getLibraryFile(context: Context): File {
    val libraryName: String = System.mapLibraryName("flutter")
    return File(context.getDir("lib", Context.MODE_PRIVATE), libraryName)
  }

  fun logFormatted(format: String, vararg args: Any?) {
    // Locale.US keeps number formatting the same on every device locale. The message is forwarded
    // only when fourth is set.
    val message = String.format(Locale.US, format, *args)
    val flag = this.fourth as ListenerAdapter?
    if (flag != null) FlutterJNI.a(message)
  }

  /**
   * Parsers are keyed by the ParametersSerialization class together with the parser's object
   * identifier, and are stored in second.
   */
  @Throws(GeneralSecurityException::class)
  fun registerParser(parser: ParametersParser) {
    val index = ParserIndex(ParametersSerialization::class.java, parser.objectIdentifier)
    val entries = this.second as HashMap<ParserIndex, ParametersParser>
    if (entries.containsKey(index)) {
      val existing = entries[index] as ParametersParser
      // Registering a parser equal to the existing one in both directions is a no-op. A non-equal
      // parser fails and leaves the existing entry in place.
      if (existing == parser && parser == existing) return
      Checks.failWith("Attempt to register non-equal parser for already existing object of type: ", index)
      return
    }
    entries[index] = parser
  }

  /**
   * The same rule applies to key parsers, keyed by the SerializedData class and stored in fourth.
   */
  @Throws(GeneralSecurityException::class)
  fun registerKeyParser(parser: KeyParser) {
    val index = ParserIndex(SerializedData::class.java, parser.objectIdentifier)
    val entries = this.fourth as HashMap<ParserIndex, KeyParser>
    if (entries.containsKey(index)) {
      val existing = entries[index] as KeyParser
      if (existing == parser && parser == existing) return
      Checks.failWith("Attempt to register non-equal parser for already existing object of type: ", index)
      return
    }
    entries[index] = parser
  }

  // Runs collectResults at most once, guarded by the lock in first and the completion signal in second.
  suspend fun collectSafely() {
    // The check before taking the lock skips locking once results are collected. The check is
    // repeated under the lock so that a caller that waited does not run collectResults a second
    // time.
    if ((this.second as CompletionSignal).isCompleted()) return
    val lock = this.first as Lock
    lock.acquire()
    try {
      if (!(this.second as CompletionSignal).isCompleted()) {
        collectResults()
        (this.second as CompletionSignal).complete(Unit)
      }
    } finally {
      // The lock is released even when collectResults throws. The signal then stays incomplete, so
      // a later call tries again.
      lock.release(null)
    }
  }

  /**
   * Sets the IV size in second to 12 bytes.
   */
  fun setDefaultIvSize() {
    this.second = 12
  }

  @Throws(GeneralSecurityException::class)
  fun setIvSize(size: Int) {
    // Only 12-byte or 16-byte IVs are accepted. For example, 8 throws before second is changed.
    if (size != 12 && size != 16) {
      throw GeneralSecurityException(
        String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", size)
      )
    }
    this.second = size
  }

  /**
   * A successful result replaces whatever first held.
   */
  override fun success(result: Any?) {
    this.first = result
  }

  @Throws(InvalidAlgorithmParameterException::class)
  fun setKeySize(size: Int) {
    // Kind 15 and every other kind apply the same rule: 16, 24 or 32 bytes. For example, 20 throws
    // and first keeps its old value.
    when (kind) {
      15 -> {
        if (size != 16 && size != 24 && size != 32) {
          throw InvalidAlgorithmParameterException(
            String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", size)
          )
        }
        this.first = size
      }
      else -> {
        if (size != 16 && size != 24 && size != 32) {
          throw InvalidAlgorithmParameterException(
            String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", size)
          )
        }
        this.first = size
      }
    }
  }

  /**
   * Every kind sets a 16-byte tag in third, the slot that buildParameters and buildKeyFormat read
   * as the tag size.
   */
  fun setDefaultTagSize() {
    when (kind) {
      15 -> this.third = 16
      else -> this.third = 16
    }
  }
}
