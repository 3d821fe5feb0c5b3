/*
 * Holds one OpenPGP key as lists built from decoded packets: a primary key packet, direct
 * signatures wrapped as RevocableKey entries, user ids with their signatures, attribute entries,
 * and sub keys with their bindings and revocations. parseKeys walks decoded armored packets
 * through a small state machine to fill these lists, and collectPackets walks them back out in the
 * same order for re-encoding. The signing, certifying and revoking methods follow one path:
 * require a secret primary key on the signing PgpKey, reject a revoked signer through
 * checkNotRevoked, choose a usable key with findSigningKey, then build and sign a SignaturePacket
 * and append it to the matching list. Primary and secondary user id text is cached in two
 * StringEditor fields and rebuilt by refreshPrimaryIds.
 */
package LanveZa;

import java.util.Vector;

/**
 * Key selectors used by findSubKeyIndex and findSigningKey share one index scheme: -1 means no
 * match, 0 means the primary key, and n means the sub key at list position n - 1.
 */
class PgpKey extends KeyContainer {
  // Members
  private PublicKey2 primaryKey;
  private Vector subKeys = new Vector();
  private Vector userIds = new Vector();
  private Vector signatures = new Vector();
  private Vector attributes = new Vector();
  private boolean dirty;
  /**
   * An empty primaryIds means the cache has not been built yet, so refreshPrimaryIds(false)
   * rebuilds both fields only in that case.
   */
  private StringEditor primaryIds = new StringEditor();
  private StringEditor secondaryIds = new StringEditor();

  public PgpKey() {
    primaryKey = null;
    dirty = false;
  }

  public boolean hasSecretKey() {
    // Tag 5 is the packet tag that parseKeys and createKey pair with a SecretKey instance, so this
    // check is what makes the later (SecretKey) casts hold.
    return primaryKey != null && primaryKey.getTag() == 5;
  }

  public boolean isRevocationKey() {
    // True only for an entry holding revocation data and no primary key, as parseKeys produces
    // when a key block starts with a signature packet.
    return primaryKey == null && findRevocationIndex() >= 0;
  }

  public void writeCreated(StringEditor builder) {
    // Needs a non-null primaryKey, so it cannot be used on a revocation-only entry.
    ErrorMessages.formatDate(primaryKey.getCreationTime(),
                   "dd-MMM-yyyy HH:mm:ss",
                   builder);
  }

  public void writeExpiration(StringEditor builder) {
    // Version 4 keys take their expiration from the first user id entry, so at least one user id
    // must exist. Version 3 keys convert the valid-days field on the key packet to seconds. Any
    // other version throws 508.
    if (primaryKey.getVersion() == 4) {
      ErrorMessages.formatExpiration(
          ( (UserIdEntry) userIds.get(0)).getKeyExpiration(),
          primaryKey.getCreationTime(),
          builder);
    }
    else if (primaryKey.getVersion() == 3) {
      ErrorMessages.formatExpiration(
          ErrorMessages.daysToSeconds(primaryKey.getValidDays()),
          primaryKey.getCreationTime(),
          builder);
    }
    else {
      throw new ArchiveException(508,
                                 "Unknown version, should not happen!");
    }
  }

  public void writeKeyData(StringEditor builder) {
    StringEditor keyData = new StringEditor();
    // In the revocation-only case the key id comes from the revocation entry and replaces the
    // builder's text; otherwise the primary fingerprint is written as formatted bytes after any
    // text already in the builder.
    if (isRevocationKey()) {
      writeRevocationInfo(builder);
    }
    else {
      primaryKey.writeFingerprint(keyData);
      ErrorMessages.formatBytes(keyData.getBytes(),
                             keyData.length(),
                             builder);
    }
  }

  public void writeRevocationInfo(StringEditor builder) {
    StringEditor info = new StringEditor();
    if (isRevocationKey()) {
      // setText replaces the builder contents here, whereas the else branch adds to the builder
      // through formatBytes.
      builder.setText(
          ( (RevocableKey) signatures.get(findRevocationIndex())).
          getKeyId());
    }
    else {
      primaryKey.writeKeyId(info);
      ErrorMessages.formatBytes(info.getBytes(),
                             info.length(),
                             builder);
    }
  }

  public void writeSecondaryUserIds(StringEditor builder) {
    // Passing false reuses the cached text, so the list is computed at most once until a forced
    // refresh.
    refreshPrimaryIds(false);
    builder.append(secondaryIds.getText());
  }

  public String getCipherName() {
    // For version 3 or lower the key's own algorithm id is ignored and -1 is passed to get the
    // name.
    return primaryKey.getVersion() <= 3 ?
        ErrorMessages.publicKeyAlgorithmName( -1) :
        ErrorMessages.publicKeyAlgorithmName(primaryKey.getAlgorithm());
  }

  public int getKeyType() {
    return primaryKey.getAlgorithm();
  }

  public int getKeySize() {
    // Multiplies the stored length by 8; a length of 128 gives 1024.
    return primaryKey.getKeyLength() * 8;
  }

  public int getKeyFlags() {
    // Starts from the first user id's flags, so at least one user id is required. Each sub key's
    // flags are then OR-ed in; for example 0x03 from the user id and 0x0c from a sub key give
    // 0x0f.
    int flags = ( (UserIdEntry) userIds.get(0)).getKeyFlags();
    for (int cnt = 0; cnt < subKeys.size(); cnt++) {
      flags |= ( (SubKeyEntry)subKeys.get(cnt)).getKeyFlags();
    }
    return flags;
  }

  public void writePrimaryIds(StringEditor builder) {
    refreshPrimaryIds(false);
    builder.append(primaryIds.getText());
  }

  public void writeRevokerNames(StringEditor builder) {
    StringEditor revoker = new StringEditor();
    // Lists the formatted fingerprint of every signature entry whose isRevoked is false. The
    // separator test reads the builder's length, so text already in the builder also gets a
    // leading ", ".
    for (int cnt = 0; cnt < signatures.size(); cnt++) {
      RevocableKey entry = (RevocableKey) signatures.get(cnt);
      if (!entry.isRevoked()) {
        if (builder.length() > 0) {
          builder.append(", ");
        }
        revoker.setText(entry.getFingerprint());
        ErrorMessages.formatFingerprint(revoker);
        builder.append(revoker.getText());
      }
    }
  }

  public boolean isRevoked() {
    return findRevocationIndex() >= 0;
  }

  public int getRevocationCode() {
    if (!isRevoked()) {
      return 0;
    }
    // The reason code comes from the first revoked signature entry, the same entry that isRevoked
    // found.
    return ( (RevocableKey) signatures.get(findRevocationIndex())).getReasonCode();
  }

  public void writeRevocationReason(StringEditor builder) {
    // Clearing first means a key that is not revoked leaves the builder empty rather than holding
    // earlier text.
    builder.clear();
    if (!isRevoked()) {
      return;
    }
    ( (RevocableKey) signatures.get(findRevocationIndex())).writeReason(builder);
  }

  public Vector getSubKeys() {
    return subKeys;
  }

  public Vector getUserIds() {
    return userIds;
  }

  public Vector getSignatures() {
    return signatures;
  }

  public void copyTo(PgpKey entry) {
    // The copy's primary key is rebuilt as a PublicKey2 from only the public portion of the data.
    // Lists on the target are appended to and not cleared, so the target should be a fresh PgpKey.
    entry.primaryKey = new PublicKey2();
    entry.primaryKey.load(primaryKey.getData(), primaryKey.getPublicLength());
    try {
      for (int cnt = 0; cnt < subKeys.size(); cnt++) {
        SubKeyEntry subkey = (SubKeyEntry)subKeys.get(cnt);
        SubKeyEntry dest = new SubKeyEntry();
        subkey.copyTo(dest, true);
        entry.subKeys.add(dest);
      }

      for (int cnt = 0; cnt < userIds.size(); cnt++) {
        entry.userIds.add( ( (UserIdEntry) userIds.get(cnt)).clone());
      }

      for (int cnt = 0; cnt < signatures.size(); cnt++) {
        entry.signatures.add( ( (RevocableKey) signatures.get(cnt)).clone());
      }

      for (int cnt = 0; cnt < attributes.size(); cnt++) {
        entry.attributes.add( ( (AttributeEntry) attributes.get(cnt)).clone());
      }
    }
    catch (Exception e) {
      // Any failure while copying the lists is rethrown as an ArchiveException; entries added
      // before the failure stay on the target.
      throw new ArchiveException(e);
    }
  }

  public boolean hasUserId(String userid) {
    return findUserIdIndex(userid) > -1;
  }

  public boolean hasSubKey(String id) {
    return findSubKeyIndex(id) > -1;
  }

  public void setPassphrase(String password) {
    // The cast below depends on the tag check in hasSecretKey.
    if (!hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }
    ( (SecretKey)primaryKey).setPassphrase(password);
  }

  public void setCredentials(String password, String reserved) {
    if (!hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }
    SecretKey pwEntry = (SecretKey)primaryKey;
    // The current passphrase is set before the new one, in that order, on the same secret key
    // object.
    pwEntry.setPassphrase(password);
    pwEntry.setNewPassphrase(reserved);
  }

  public void addSubKey(PgpKey signer, String password, byte keyType
                        , String userId) {
    // The signer supplies the signing secret key; this key supplies the flags and expiration.
    if (signer == null || !signer.hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }

    // The expiration for the new entry is copied from the first user id, so this key needs at
    // least one user id already.
    UserIdEntry id = (UserIdEntry) userIds.get(0);

    // This adds a new user id entry with a self-style signature from the signer's primary key.
    // addSignedUserId throws 508 unless the combined flags contain bit 2, and throws if this key
    // is revoked.
    addSignedUserId(userId, (SecretKey) signer.primaryKey,
                       password, getKeyFlags(), keyType, id.getKeyExpiration());
    // The user id list changed, so the cached primary and secondary id text is rebuilt by force.
    refreshPrimaryIds(true);
  }

  public void certifyAll(PgpKey signer, String password, int limit) {
    if (signer == null || !signer.hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }

    signer.checkNotRevoked(0);
    // Selection with asWrite true accepts only keys whose flags contain bit 2, or, without flags,
    // keys whose algorithm is not 16 or 2.
    SecretKey key = (SecretKey) signer.findSigningKey("*", false, true);
    if (key == null) {
      throw new ArchiveException(128,
                                 ErrorMessages.getErrorMessage(128));
    }

    // The same signer key, password and limit are applied to each user id entry and then to each
    // sub key entry.
    for (int cnt = 0; cnt < userIds.size(); cnt++) {
      ( (UserIdEntry)userIds.get(cnt)).certify(key, password, limit);
    }

    for (int cnt = 0; cnt < subKeys.size(); cnt++) {
      ( (SubKeyEntry)subKeys.get(cnt)).certify(key, password, limit);
    }
  }

  public void writeKeyPacket(byte hashAlg, PacketWriter writer) {
    if (!hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }
    checkNotRevoked(0);

    SecretKey key = (SecretKey) findSigningKey("*", false, true);
    if (key == null) {
      throw new ArchiveException(128,
                                 ErrorMessages.getErrorMessage(128));
    }

    StringEditor builder = new StringEditor();
    // Only configures the writer (hash and key algorithm, nesting level 0 and the 8-byte key id of
    // the chosen key); no data is signed here.
    writer.setHashAlgorithm(hashAlg);
    writer.setKeyAlgorithm( (int) key.getAlgorithm());
    writer.setNested(0);
    key.writeKeyId(builder);
    writer.setKeyId(builder.getBytes(), builder.length());
  }

  public void signSubKey(Digest verifier, byte hashAlg, String password,
                         SignaturePacket signature) {
    if (!hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }
    checkNotRevoked(0);

    SecretKey key = (SecretKey) findSigningKey("*", false, true);
    if (key == null) {
      throw new ArchiveException(128,
                                 ErrorMessages.getErrorMessage(128));
    }

    // Type and class 0 are set before signing, and the digest passed as verifier is what gets
    // signed.
    signature.setSignatureType(0);
    signature.setSignatureClass(0);
    signature.setHashAlgorithm(hashAlg);
    signature.setKeyAlgorithm(key.getAlgorithm());
    signature.sign(key, password, verifier);
  }

  public boolean verifyPacket(SignaturePacket packet,
                                    String userId, Digest verifier) {
    // Revocation is checked at the packet's creation time, so a key revoked with reason 1 or 3 can
    // still verify older signatures (see checkNotRevoked).
    checkNotRevoked(packet.getCreationTime());
    // The key is chosen by user id text or by a fingerprint or key id suffix, using the same
    // asWrite usage filter as signing.
    PublicKey2 key = findSigningKey(userId, false, true);
    if (key == null) {
      throw new ArchiveException(128,
                                 ErrorMessages.getErrorMessage(128));
    }
    return packet.verify(key, verifier);
  }

  public void exportSecret(KeyOutput stream) {
    checkNotRevoked(0);
    // asSign true rejects keys whose flags have neither bit 4 nor bit 8, or, without flags, keys
    // with algorithm 17 or 3.
    PublicKey2 key = findSigningKey("*", true, false);
    if (key == null) {
      throw new ArchiveException(128,
                                 ErrorMessages.getErrorMessage(128));
    }
    StringEditor builder = new StringEditor();
    key.writeKeyId(builder);
    stream.setKeyId(builder.getBytes(),
                          builder.length());
    stream.setKeyAlgorithm( (int) key.getAlgorithm());

    try {
      // Any CryptoException from building the encryptor is rethrown with code 123.
      stream.encryptWith(key.createEncryptor());
    }
    catch (CryptoException e) {
      throw new ArchiveException(e, 123,
                                 "Cannot encrypt secret key.");
    }
  }

  public void decryptSecret(KeyOutput stream, String password) {
    if (!hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }
    StringEditor builder = new StringEditor();
    // The key id is taken from the stream's first 8 bytes and formatted as text, so findSigningKey
    // can match it as a key id suffix.
    ErrorMessages.formatBytes(
        stream.getKeyId(),
        8, builder);
    checkNotRevoked(0);
    SecretKey key = (SecretKey) findSigningKey(builder.getText(), true, false);
    if (key == null) {
      throw new ArchiveException(128,
                                 ErrorMessages.getErrorMessage(128));
    }

    try {
      // A wrong password or any other CryptoException from the decryptor is rethrown with code
      // 130.
      stream.decryptWith(key.createDecryptor(password));
    }
    catch (CryptoException e) {
      throw new ArchiveException(e, 130,
                                 "Cannot decrypt secret key.");
    }
  }

  public void addUserIdSignature(PgpKey signer, String password, byte keyType,
                                 String userId) {
    if (signer == null || !signer.hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }

    signer.checkNotRevoked(0);

    int start = 0;
    int count = 0;
    StringEditor builder = new StringEditor();
    builder.setText(userId);
    // The loop range is [start, count). "*" covers every user id, so start is 0 and count is the
    // list size. A single id found at index 2 gives start 2 and count 3. An unknown id throws 508.
    if (!builder.equalsText("*")) {
      start = findUserIdIndex(userId);
      if (start > -1) {
        count = start + 1;
      }
      else {
        throw new ArchiveException(508
                                   , "No user id, should not happen!");
      }
    }
    else {
      count = userIds.size();
    }

    signer.checkNotRevoked(0);

    SecretKey key = (SecretKey) signer.findSigningKey("*", false, true);
    if (key == null) {
      throw new ArchiveException(128,
                                 ErrorMessages.getErrorMessage(128));
    }

    while (start < count) {
      UserIdEntry entry = (UserIdEntry) userIds.get(start);
      SignaturePacket signature = new SignaturePacket();
      // Each selected user id gets a type 16 certification signed by the signer's key over this
      // key's primary key and the user id packet. The keyType argument is used as the hash
      // algorithm.
      signature.setSignatureType(16);
      signature.setSignatureClass(16);
      signature.setHashAlgorithm(keyType);
      signature.setKeyAlgorithm(key.getAlgorithm());
      signature.sign(key, primaryKey, password, entry.getPacket());
      entry.addCertification(signature, 2);
      start++;
    }
  }

  public boolean verifyCertification(PgpKey key, SignaturePacket signature,
                                     Packet userPacket) {
    // Every failure path returns false instead of throwing: a null signature, a signer revoked at
    // the signature's creation time, an issuer id that differs from the signer's primary key id,
    // or an exception during verification.
    if (signature == null) {
      return false;
    }

    try {
      key.checkNotRevoked(signature.getCreationTime());
    }
    catch (Exception e) {
      return false;
    }

    StringEditor builder = new StringEditor();
    key.primaryKey.writeKeyId(builder);
    // Compares the issuer key id against as many bytes as the signer's formatted key id holds.
    if (!builder.matches(signature.getIssuerKeyId(), builder.length())) {
      return false;
    }

    try {
      return signature.verify(key.primaryKey, primaryKey, userPacket);
    }
    catch (Exception e1) {
      return false;
    }
  }

  /**
   * Links each signature entry, user id and sub key to this key's primary key; signature entries
   * also run their revocation check against it.
   */
  public void attachKeys() {
    for (int cnt = 0; cnt < signatures.size(); cnt++) {
      ( (RevocableKey) signatures.get(cnt)).checkRevocation(primaryKey);
    }

    for (int cnt = 0; cnt < userIds.size(); cnt++) {
      ( (UserIdEntry) userIds.get(cnt)).setPrimaryKey(primaryKey);
    }

    for (int cnt = 0; cnt < subKeys.size(); cnt++) {
      ( (SubKeyEntry)subKeys.get(cnt)).setPrimaryKey(primaryKey);
    }
  }

  public void revokeKey(PgpKey who, String password, String target, byte keyType,
                        int reason, String description) {
    // A key that already has a revoked entry cannot be revoked again (code 139).
    if (findRevocationIndex() >= 0) {
      throw new ArchiveException(139,
                                 "The key is revoked already.");
    }

    if (who == null || !who.hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }

    who.checkNotRevoked(0);

    // When the target names none of the revoking key's own keys, primary or sub, that key's
    // fingerprint text must be listed in this key's designated revokers, or code 140 is thrown.
    if (!who.hasSubKey(target)) {
      StringEditor subIds = new StringEditor();
      who.writeKeyData(subIds);
      if (!hasRevoker(subIds.getText())) {
        throw new ArchiveException(140,
                                   "The secret key is not revoker of target key.");
      }
    }

    SecretKey signKey = (SecretKey) who.findSigningKey("*", false, true);
    if (signKey == null) {
      throw new ArchiveException(128,
                                 ErrorMessages.getErrorMessage(128));
    }

    SignaturePacket signature = new SignaturePacket();
    int subKeyIndex = findSubKeyIndex(target);
    // Only an index of 1 or more selects a sub key; 0 (primary) and -1 (no match) both revoke the
    // primary key. For example, a target matching the second sub key gives index 2 and revokes
    // subKeys.get(1) with type 40, while the primary case uses type 32.
    boolean subKeyMode = subKeyIndex >= 1;
    signature.setSignatureType(subKeyMode ? 40 : 32);
    signature.setSignatureClass(subKeyMode ? 40 : 32);
    signature.setHashAlgorithm(keyType);
    signature.setKeyAlgorithm(signKey.getAlgorithm());
    signature.setReasonCode(reason);
    signature.setReasonText(description);

    PublicKey2 targetKey = subKeyMode ?
        ( (SubKeyEntry) subKeys.get(subKeyIndex - 1)).getKey() :
        primaryKey;
    // The signature is always made over this key's primary key together with the target key.
    signature.sign(signKey, primaryKey, password, targetKey);

    if (subKeyMode) {
      ( (SubKeyEntry)subKeys.get(subKeyIndex - 1)).addRevocation(signature);
    }
    else {
      // A primary key revocation is stored as a new signature entry built from the revoking key's
      // primary key, with state 2, so isRevoked sees it from now on.
      RevocableKey entry = new RevocableKey();
      entry.init(who.primaryKey, signature);
      entry.setState(2);
      signatures.add(entry);
    }
  }

  public void writeRevocationCertificate(String id, StringEditor builder) {
    int subKeyIndex = findSubKeyIndex(id);
    boolean subKeyMode = subKeyIndex >= 1;
    SubKeyEntry subKey = null;
    if (subKeyMode) {
      subKey = (SubKeyEntry) subKeys.get(subKeyIndex - 1);
    }
    // The id must resolve to this key, and the resolved key (the primary key or the chosen sub
    // key) must already be revoked; otherwise code 508 is thrown.
    if (subKeyIndex < 0 || !( (!subKeyMode && isRevoked()) || (subKeyMode &&
        subKey.isRevoked()))) {
      throw new ArchiveException(508,
                                 "Cannot generate revocation cert, should not happen!");
    }

    // Assumes the revocation is the last signature entry. When that entry's key id names one of
    // this key's own keys, only that signature packet is armored. In every other case, including
    // any sub key, the whole key is armored.
    boolean simple = true;
    if (!subKeyMode) {
      simple = !hasSubKey( ( (RevocableKey) signatures.get(signatures.size() -
          1)).getKeyId());
    }

    if (simple) {
      writeArmored(this, builder);
    }
    else {
      RevocableKey revocation = (RevocableKey) signatures.get(signatures.size() -
          1);
      Vector packets = new Vector();
      packets.add(revocation.getSignaturePacket());
      Armor.encode(packets,
                                                       builder);
    }
  }

  public void addRevoker(PgpKey signer, String password, byte keyType
                         , String revoker, boolean uncertainWarning) {

    if (signer == null || !signer.hasSecretKey()) {
      throw new ArchiveException(508,
                                 "No secret key, should not happen!");
    }

    // The revoker is a hex fingerprint and must be non-empty and not already listed; both problems
    // throw 508.
    if (ErrorMessages.isEmpty(revoker)) {
      throw new ArchiveException(508,
                                 "Revoker is empty, should not happen!");
    }

    if (hasRevoker(revoker)) {
      throw new ArchiveException(508,
                                 "Revoker already exist, should not happen!");
    }

    signer.checkNotRevoked(0);

    SecretKey signKey = (SecretKey) signer.findSigningKey("*", false, true);
    if (signKey == null) {
      throw new ArchiveException(128,
                                 ErrorMessages.getErrorMessage(128));
    }

    SignaturePacket signature = new SignaturePacket();
    StringEditor builder = new StringEditor();
    // The hex text is decoded into raw bytes, which become the revoker fingerprint carried by the
    // type 31 signature.
    ErrorMessages.fromHex(revoker, builder);
    signature.setSignatureType(31);
    signature.setSignatureClass(31);
    signature.setHashAlgorithm(keyType);
    signature.setKeyAlgorithm(signKey.getAlgorithm());
    signature.setRevokerFingerprint(builder.getBytes(), builder.length());
    // The sensitive flag follows uncertainWarning. Revocable is fixed to false, so this
    // designation cannot later be revoked through the signature itself.
    signature.setSensitive(uncertainWarning);
    signature.setRevocable(false);

    // Signed over this key's primary key; the entry is stored with state 2 like other locally
    // created signatures.
    signature.sign(signKey, password, primaryKey);

    RevocableKey entry = new RevocableKey();
    entry.init(primaryKey, signature);
    entry.setState(2);
    signatures.add(entry);
  }

  public boolean hasRevoker(String revoker) {
    if (ErrorMessages.isEmpty(revoker)) {
      return false;
    }

    StringEditor rname = new StringEditor();
    for (int cnt = 0; cnt < signatures.size(); cnt++) {
      rname.setText( ( (RevocableKey) signatures.get(cnt)).getFingerprint());
      // Uses a substring match on each entry's fingerprint text, so a partial hex string such as
      // the trailing digits of a fingerprint also counts as a match.
      if (rname.containsText(revoker)) {
        return true;
      }
    }
    return false;
  }

  public void importRevocation(PgpKey src) {
    // The source must hold a revoked entry; the first such entry is the one imported.
    int index = src.findRevocationIndex();
    if (index < 0) {
      throw new ArchiveException(508,
                                 "Not revocation cert key, should not happen!");
    }
    RevocableKey revocable = (RevocableKey) src.signatures.get(index);
    PublicKey2 key = null;

    RevocableKey entry = new RevocableKey();
    // The entry is added to the list before it is initialised, so a failure in init or
    // checkRevocation leaves a partly set entry in signatures.
    signatures.add(entry);

    // For a secret key the imported entry is bound to a public-only copy of the primary key; a
    // public key is used directly.
    if (hasSecretKey()) {
      key = new PublicKey2();
      key.load(primaryKey.getData(), primaryKey.getPublicLength());
      entry.init(key, revocable.getSignaturePacket());
    }
    else {
      entry.init(primaryKey, revocable.getSignaturePacket());
    }
    entry.checkRevocation(primaryKey);
  }

  public void copyListsTo(PgpKey target) {
    Vector targetSignatures = target.getSignatures();
    Vector signatures = this.signatures;
    // The target's signature list is replaced by the same entry objects this key holds, so both
    // keys then share those entries.
    targetSignatures.clear();
    for (int cnt = 0; cnt < signatures.size(); cnt++) {
      targetSignatures.add( (RevocableKey) signatures.get(cnt));
    }

    Vector targetSubKeys = target.getSubKeys();
    Vector subKeys = this.subKeys;
    // Sub keys are merged pairwise by position, so the target must have at least as many sub keys
    // as this key, in the same order.
    for (int cnt = 0; cnt < subKeys.size(); cnt++) {
      ( (SubKeyEntry) this.subKeys.get(cnt)).mergeInto( (SubKeyEntry)
                                                    targetSubKeys.get(cnt));
    }
  }

  private int findRevocationIndex() {
    RevocableKey entry;
    for (int cnt = 0; cnt < signatures.size(); cnt++) {
      entry = (RevocableKey) signatures.get(cnt);
      // Returns the index of the first revoked entry; later revoked entries are not considered.
      if (entry.isRevoked()) {
        return cnt;
      }
    }
    return -1;
  }

  private void addSignedUserId(String id, SecretKey key, String password,
                                  int flags, byte keyType,
                                  int limit) {
    // Bit 2 of flags is required; without it code 508 is thrown before anything is built.
    if ( (flags & 2) == 0) {
      throw new ArchiveException(508,
                                 "The key cannot be used to signature, should not happen!");
    }

    checkNotRevoked(0);

    UserIdPacket packet = new UserIdPacket();
    packet.setUserId(id);
    UserIdEntry entry = new UserIdEntry();
    entry.setPacket(packet);
    SignaturePacket signature = new SignaturePacket();
    // The new user id gets a type 19 self-signature carrying the flags, hash algorithm and
    // expiration. It is stored with state 2 and appended last, after any existing user ids.
    signature.setSignatureType(19);
    signature.setSignatureClass(19);
    signature.setKeyFlags(flags);
    signature.setHashAlgorithm(keyType);
    signature.setKeyExpiration(limit);
    signature.setKeyAlgorithm(key.getAlgorithm());
    signature.sign(key, password, packet);
    entry.addSelfSignature(signature, 2);
    userIds.add(entry);
  }

  // Uses the key flags when present, otherwise falls back to the algorithm id.
  private boolean checkKeyUsage(int algorithm, int flags, boolean asSign,
                                boolean asWrite) {
    // Any positive flags value decides by bits alone. For example, flags 0x02 pass asWrite but
    // fail asSign because bits 4 and 8 are both clear. A flags value of 0 or -1 falls through to
    // the algorithm ids.
    if (flags > 0) {
      if (asSign && (flags & 4) == 0 && (flags & 8) == 0) {
        return false;
      }
      if (asWrite && (flags & 2) == 0) {
        return false;
      }
    }
    else {
      if (asSign && (algorithm == 17 || algorithm == 3)) {
        return false;
      }
      if (asWrite &&
          (algorithm == 16 || algorithm == 2)) {
        return false;
      }
    }
    return true;
  }

  private PublicKey2 findSigningKey(String userId, boolean asSign,
                                       boolean asWrite) {
    PublicKey2 key = null;
    StringEditor builder = new StringEditor();
    int index = -1;

    builder.setText(userId);

    // An empty id or "*" tries the primary key first, using the first user id's flags. It then
    // tries the non-revoked sub keys in list order and returns the first usable one, or null if
    // none is usable.
    if (builder.length() <= 0 || builder.equalsText("*")) {
      UserIdEntry uid = (UserIdEntry) userIds.get(0);
      if (checkKeyUsage(primaryKey.getAlgorithm(),
                        uid.hasKeyFlags() ? uid.getKeyFlags() : -1, asSign, asWrite)) {
        return primaryKey;
      }

      for (int cnt = 0; cnt < subKeys.size(); cnt++) {
        SubKeyEntry sub = (SubKeyEntry) subKeys.get(cnt);
        if (sub.isRevoked()) {
          continue;
        }
        if (checkKeyUsage(sub.getAlgorithm(),
                          sub.hasKeyFlags() ? sub.getKeyFlags() : -1,
                          asSign, asWrite)) {
          return sub.getKey();
        }
      }

      return key;
    }

    // A matching user id text always resolves to the primary key. Only when no user id matches is
    // the text treated as a fingerprint or key id suffix.
    if (hasUserId(userId)) {
      index = 0;
    }
    if (index <= -1) {
      index = findSubKeyIndex(userId);
    }

    if (index == 0) {
      UserIdEntry uid = (UserIdEntry) userIds.get(0);
      if (checkKeyUsage(primaryKey.getAlgorithm(),
                        uid.hasKeyFlags() ? uid.getKeyFlags() : -1, asSign, asWrite)) {
        key = primaryKey;
      }
    }
    else if (index > 0) {
      SubKeyEntry sub = (SubKeyEntry) subKeys.get(index - 1);
      // A revoked sub key selected by id yields null rather than falling back to another key.
      if (sub.isRevoked()) {
        return key;
      }
      if (checkKeyUsage(sub.getAlgorithm(),
                        sub.hasKeyFlags() ? sub.getKeyFlags() : -1,
                        asSign, asWrite)) {
        key = sub.getKey();
      }
    }
    return key;
  }

  private void checkNotRevoked(long timestamp) {
    if (!isRevoked()) {
      return;
    }
    int code = getRevocationCode();
    // A timestamp of 0 means every revocation counts. With a non-zero timestamp, only reason codes
    // 1 and 3 are checked against isExpiredAt on the first revoked entry; all other codes throw
    // 139.
    if (timestamp != 0 && (code == 1 ||
                           code == 3)
        && ( (RevocableKey) signatures.get(findRevocationIndex())).
        isExpiredAt(timestamp)) {
      return;
    }
    throw new ArchiveException(139,
                               "The key is revoked.");
  }

  private void certifySubKey(SubKeyEntry entry, SecretKey key, String password
                             , int flags, byte keyType,
                             int limit) {
    SignaturePacket packet = new SignaturePacket();
    // Builds a type 24 binding signature over the sub key with the given flags and expiration. The
    // sub key is appended only after signing, so a failure in sign leaves subKeys unchanged.
    packet.setSignatureType(24);
    packet.setSignatureClass(24);
    packet.setKeyFlags(flags);
    packet.setHashAlgorithm(keyType);
    packet.setKeyExpiration(limit);
    packet.setKeyAlgorithm(key.getAlgorithm());
    packet.sign(key, password, entry.getKey());
    entry.addBinding(packet);
    subKeys.add(entry);
  }

  private void refreshPrimaryIds(boolean forceReset) {
    // Rebuilds when forced or when the cache is empty. With no user ids both fields are left
    // empty, so the next call tries again.
    if (! (forceReset || primaryIds.length() <= 0)) {
      return;
    }
    primaryIds.clear();
    secondaryIds.clear();

    if (userIds.size() <= 0) {
      return;
    }

    UserIdEntry secondary = null;
    if (userIds.size() == 1) {
      secondary = (UserIdEntry) userIds.get(0);
      primaryIds.setText(secondary.getUserId());
    }
    else {
      secondary = null;
      // The loop keeps the entry that isPreferredOver chooses as the primary id. The others are
      // joined with ", " in list order; for ids A, B and C with B preferred, the result is "B" and
      // "A, C".
      for (int cnt = 0; cnt < userIds.size(); cnt++) {
        UserIdEntry entry = (UserIdEntry) userIds.get(cnt);
        if (secondary == null || entry.isPreferredOver(secondary)) {
          secondary = entry;
        }
      }
      if (secondary == null) {
        return;
      }
      primaryIds.setText(secondary.getUserId());
      for (int cnt = 0; cnt < userIds.size(); cnt++) {
        UserIdEntry entry = (UserIdEntry) userIds.get(cnt);
        if (entry == secondary) {
          continue;
        }
        if (secondaryIds.length() > 0) {
          secondaryIds.append(", ");
        }
        secondaryIds.append(entry.getUserId());
      }
    }
  }

  private int findUserIdIndex(String userId) {
    // An empty query never matches.
    if (ErrorMessages.isEmpty(userId)) {
      return -1;
    }

    StringEditor expr = new StringEditor();
    expr.append('<');
    expr.append(userId);
    expr.append('>');

    StringEditor builder = new StringEditor();
    builder.setText(userId);
    // Only a query with '@' after its first character enables the second test, which finds
    // "<query>" inside a stored id after at least one leading character, such as a name followed
    // by the bracketed query.
    boolean opened = builder.indexOf("@") > 0;

    for (int cnt = 0; cnt < userIds.size(); cnt++) {
      UserIdEntry id = (UserIdEntry) userIds.get(cnt);
      builder.setText(id.getUserId());
      // The exact, case-insensitive comparison is tried first for each entry, and the first
      // matching index wins.
      if (builder.equalsIgnoreCase(userId)) {
        return cnt;
      }
      if (!opened) {
        continue;
      }
      if (builder.indexOf(expr.getText()) > 0) {
        return cnt;
      }
    }
    return -1;
  }

  private int findSubKeyIndex(String id) {
    if (ErrorMessages.isEmpty(id)) {
      return -1;
    }

    StringEditor info = new StringEditor();
    StringEditor expr = new StringEditor();
    // These calls need a primary key unless this is a revocation-only entry, because they write
    // the primary fingerprint and key id.
    writeKeyData(info);
    writeRevocationInfo(expr);

    // The id only has to match the end of the hex text, ignoring case, so a short key id such as
    // the last 8 hex digits selects the same key as the full fingerprint.
    if (info.endsWithIgnoreCase(id) || expr.endsWithIgnoreCase(id)) {
      return 0;
    }

    for (int cnt = 0; cnt < subKeys.size(); cnt++) {
      SubKeyEntry sub = (SubKeyEntry) subKeys.get(cnt);
      info.setText(sub.getFingerprint());
      expr.setText(sub.getKeyId());
      if (info.endsWithIgnoreCase(id) || expr.endsWithIgnoreCase(id)) {
        // The position is shifted by one so that 0 stays reserved for the primary key.
        return cnt + 1;
      }
    }
    return -1;
  }

  private void addSubKeyPacket(SignaturePacket packet) throws
      ArchiveException {
    // Types 24 and 25 are treated as bindings and 32 and 40 as revocations; any other type is
    // ignored without error.
    boolean certification = packet.getType() == 24 ||
        packet.getType() == 25;
    if (!certification && packet.getType() != 40 &&
        packet.getType() != 32) {
      return;
    }

    if (primaryKey == null) {
      throw new ArchiveException(119,
                                 "Missing Primary key packet.");
    }

    // Sub key signatures always attach to the most recently added sub key, so one must exist
    // already.
    if (subKeys.size() <= 0) {
      throw new ArchiveException(119,
                                 "Missing User Id packet.");
    }

    SubKeyEntry entry = (SubKeyEntry) subKeys.get(subKeys.size() - 1);
    if (certification) {
      entry.addBinding(packet);
    }
    else {
      entry.addRevocation(packet);
    }
  }

  private void addUserIdPacket(SignaturePacket packet) throws
      ArchiveException {
    // Only types 16 to 19 are kept; other signature types after a user id are ignored.
    boolean certification = packet.getType() >= 16 &&
        packet.getType() <= 19;
    if (!certification) {
      return;
    }

    if (primaryKey == null) {
      throw new ArchiveException(119,
                                 "Missing Primary key packet.");
    }

    if (userIds.size() <= 0) {
      throw new ArchiveException(119,
                                 "Missing User Id packet.");
    }

    UserIdEntry entry = (UserIdEntry) userIds.get(userIds.size() - 1);
    StringEditor expr = new StringEditor();
    primaryKey.writeKeyId(expr);
    // Comparing the first 8 bytes of the issuer id with the primary key id decides whether this is
    // a self-signature or a certification by another key; both are stored with state 0.
    if (expr.matches(packet.getIssuerKeyId(), 8)) {
      entry.addSelfSignature(packet, 0);
    }
    else {
      entry.addCertification(packet, 0);
    }
  }

  public static void parseKeys(byte[] content, int len, Vector result) throws
      ArchiveException {
    // A null array or a non-positive length adds nothing and does not throw.
    if (content == null || len <= 0) {
      return;
    }

    Vector packets = new Vector();
    Armor.decode(packets, content, len);

    if (packets.size() <= 0) {
      return;
    }

    // Parser states: 0 primary key, 1/6 direct signatures, 2/3 user ids,
    // 4 attributes, 5 sub keys.
    int status = 0;
    PgpKey item = null;
    Packet packet;
    UserIdEntry id;
    SubKeyEntry subKey;
    RevocableKey entry;
    AttributeEntry attribute;

    // Writing offset-- sends the same packet through the next state on the following pass. For
    // tags [6, 2, 13, 2, 14, 2] the states run 0, 1, 1, then 2 by reprocessing, 3, 3, then 4, 5 by
    // reprocessing, then 5, 5, and the key is added at the end.
    for (int offset = 0; offset < packets.size(); offset++) {
      packet = (Packet) packets.get(offset);

      // Tag 12 packets are skipped in every state.
      if (packet.getTag() == 12) {
        continue;
      }

      switch (status) {
        case 0:
          // Starting a new key first hands the previous one to result; the last key is handled
          // after the loop.
          if (item != null) {
            result.add(item);
          }
          item = new PgpKey();
          if (packet.getTag() == 6 ||
              packet.getTag() == 5) {
            item.primaryKey = packet.getTag() == 6 ? new
                PublicKey2() :
                new SecretKey();
            item.primaryKey.load(packet.getData(), packet.getDataLength());
            status = 1;
          }
          else if (packet.getTag() == 2) {
            // A key block that starts with a signature packet becomes a revocation-only entry with
            // a null primary key; that signature is reprocessed in state 6.
            status = 6;
            offset--;
          }
          else {
            throw new ArchiveException(117,
                                       "Invalid key data. Unexpected packet type.");
          }
          break;

        case 4:
          // Attribute signatures attach to the most recently added attribute. Any other tag moves
          // on to the sub key state.
          if (packet.getTag() == 17) {
            attribute = new AttributeEntry();
            attribute.setPacket( (AttributePacket) packet);
            item.attributes.add(attribute);
          }
          else if (packet.getTag() == 2) {
            attribute = (AttributeEntry) item.attributes.get(
                item.attributes.size() - 1);
            attribute.addSignature( (SignaturePacket) packet);
          }
          else {
            status = 5;
            offset--;
          }
          break;

        case 6:
        case 1:

          if (packet.getTag() == 2) {
            entry = new RevocableKey();
            entry.init(item.primaryKey, (SignaturePacket) packet);
            item.signatures.add(entry);

            // In state 6 a single signature moves straight to sub key handling, skipping the user
            // id states that a normal key needs.
            if (status == 6) {
              status = 5;
            }
          }
          else {
            status = 2;
            offset--;
          }
          break;

        case 2:
        case 3:
          if (packet.getTag() == 13) {
            id = new UserIdEntry();
            id.setPacket( (UserIdPacket) packet);
            item.userIds.add(id);
            status = 3;
          }
          else if (status != 2 && packet.getTag() == 2) {
            item.addUserIdPacket( (SignaturePacket) packet);
          }
          else if (status == 2) {
            // A normal key must have a user id right after its direct signatures; anything else
            // throws 117.
            throw new ArchiveException(117,
                                       "Invalid key data. Expected User ID packet.");
          }
          else {
            status = 4;
            offset--;
          }
          break;

        case 5:
          if (packet.getTag() == 14 ||
              packet.getTag() == 7) {
            subKey = new SubKeyEntry();
            subKey.setKey( (PublicKey2) packet);
            item.subKeys.add(subKey);
          }
          else if (packet.getTag() == 2) {
            item.addSubKeyPacket( (SignaturePacket) packet);
          }
          else {
            // Any packet that is not a sub key or signature closes this key and is reprocessed in
            // state 0 as the start of the next key.
            status = 0;
            offset--;
          }
          break;

        default:
          break;
      }
    }
    // The last key is added only if parsing reached state 2 or later; a block that stops earlier
    // throws 117 even if earlier keys were collected.
    if (item != null && status >= 2) {
      result.add(item);
    }
    else {
      throw new ArchiveException(117,
                                 "Invalid key data.");
    }
  }

  public static void writeArmored(PgpKey key, StringEditor builder) throws
      ArchiveException {
    Vector packets = new Vector();
    // Export mode makes collectPackets throw 118 when the key lacks a primary key or any user id.
    collectPackets(key, true, packets);
    Armor.encode(packets, builder);
  }

  public static void writeArmoredKeys(
      Vector items, StringEditor builder) throws
      ArchiveException {
    // A null or empty list leaves the builder untouched.
    if (items == null || items.size() <= 0) {
      return;
    }

    Vector packets = new Vector();
    for (int cnt = 0; cnt < items.size(); cnt++) {
      // Every key's packets go into one list, so all keys are encoded together in a single armored
      // output.
      collectPackets( (PgpKey) items.get(cnt), true, packets);
    }

    Armor.encode(packets, builder);
  }

  public static void collectPackets(PgpKey key, boolean asExport,
                                        Vector result) throws ArchiveException {
    // Without export mode a null primary key is still added to the result as a null element.
    if (asExport && key.primaryKey == null) {
      throw new ArchiveException(118,
                                 "Invalid key structure. Key must has primary key packet.");
    }

    // The order is primary key, direct signatures, user ids, attributes, then sub keys, each
    // followed by its own signatures. This matches the order of parser states in parseKeys.
    result.add(key.primaryKey);

    for (int cnt = 0; cnt < key.signatures.size(); cnt++) {
      RevocableKey revoke = (RevocableKey) key.signatures.get(cnt);
      result.add(revoke.getSignaturePacket());
    }

    if (asExport && key.userIds.size() <= 0) {
      throw new ArchiveException(118,
                                 "Invalid key structure. Key must has one user id packet at least.");
    }

    for (int cnt = 0; cnt < key.userIds.size(); cnt++) {
      UserIdEntry entry = (UserIdEntry) key.userIds.get(cnt);
      result.add(entry.getPacket());
      entry.collectSignatures(result);
    }

    for (int cnt = 0; cnt < key.attributes.size(); cnt++) {
      AttributeEntry entry = (AttributeEntry) key.attributes.get(cnt);
      result.add(entry.getPacket());
      entry.collectSignatures(result);
    }

    for (int cnt = 0; cnt < key.subKeys.size(); cnt++) {
      SubKeyEntry entry = (SubKeyEntry) key.subKeys.get(cnt);
      result.add(entry.getKey());
      entry.collectSignatures(result);
    }
  }

  public static PgpKey createKey(String userId, String password, int flags,
                                 byte keyType,
                                 byte cipher, byte algorithm, int keySize
                                 , int subKeySize, int expiration, boolean oldStyle) throws
      CryptoException {
    PgpKey result = new PgpKey();
    result.primaryKey = new SecretKey();

    // The primary key is always a SecretKey here. oldStyle chooses version 3 with an expiration
    // stored as valid days; otherwise version 4.
    Object params = ErrorMessages.generateKeyParameters( (int)algorithm, keySize);
    ( (SecretKey)result.primaryKey).setKeyParameters(params);

    ( (SecretKey)result.primaryKey).setCipher( (int) cipher);
    ( (SecretKey)result.primaryKey).setVersion(
        oldStyle ? 3 : 4);
    // For version 3 the expiration is also stored in the key packet; the user id signature below
    // still receives it.
    if (oldStyle) {
      ( (SecretKey)result.primaryKey).setValidDays(ErrorMessages.toValidDays(expiration));
    }

    ( (SecretKey)result.primaryKey).setNewPassphrase(password);

    // A DSA primary key gets a separate ElGamal sub key for the encryption flags.
    if (algorithm == 17 &&
        ( (flags & 4) != 0 || (flags & 8) != 0)) {
      // The encryption bits 4 and 8 move from the user id to the sub key. For example, flags 0x0f
      // give the user id 0x03 and the new algorithm 16 sub key 0x0c. The remaining flags still
      // need bit 2, or addSignedUserId throws.
      result.addSignedUserId(userId, (SecretKey) result.primaryKey,
                                password, flags & ~0xc, keyType, expiration);

      SubKeyPacket sub = new SubKeyPacket();
      SubKeyEntry subKey = new SubKeyEntry();
      params = ErrorMessages.generateKeyParameters(16, subKeySize);
      sub.setKeyParameters(params);
      sub.setAlgorithm((byte) 16);
      sub.setNewPassphrase(password);
      subKey.setKey(sub);

      result.certifySubKey(subKey, (SecretKey) result.primaryKey,
                           password, flags & 0xc
                           , keyType, expiration);
    }
    else {
      // Any other algorithm, or a flags value without bits 4 and 8, gives a single user id
      // carrying all the flags and no sub key.
      result.addSignedUserId(userId, (SecretKey) result.primaryKey,
                                password, flags, keyType, expiration);
    }

    return result;
  }

}
