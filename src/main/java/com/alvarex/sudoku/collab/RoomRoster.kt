package com.alvarex.sudoku.collab

/**
 * The room's occupants as the client sees them, plus each occupant's stable color slot for
 * the current match (so the same peer keeps the same color for the whole round, and a player
 * who leaves frees their slot rather than shifting everyone else's).
 *
 * Pure state with no I/O: who is here, who is connected, who holds which slot, and which
 * cell each occupant has selected.
 *
 * @param maxPlayers the room's fixed occupancy; bounds the color slots handed out.
 */
class RoomRoster(private val maxPlayers: Int) {

  /**
   * Keyed by user id. A slot stays reserved until remove or a reset, so idle players keep their
   * color.
   */
  private val slots = mutableMapOf<String, Int>()

  private var connected: Set<String> = emptySet()
  private var selectedCells: Map<String, Pair<Int, Int>> = emptyMap()

  var members: List<RoomMember> = emptyList()
    private set

  var localUserId: String? = null
    private set

  val connectedCount: Int
    get() = connected.size

  /** This client's own member, or `null` if it isn't in the roster. */
  val you: RoomMember?
    get() = members.firstOrNull { it.userId == localUserId }

  /** This client's mistakes, or 0 if it isn't in the roster. */
  val yourMistakes: Int
    get() = you?.mistakes ?: 0

  /** A fresh match: wipe the previous game's standing then seat the occupants. */
  fun reset(members: List<RoomMember>, localUserId: String) {
    this.members = members
    this.localUserId = localUserId
    // Presence is taken from the snapshot's own connected flags, not assumed for everyone listed.
    connected = members.filter { it.connected }.map { it.userId }.toSet()
    slots.clear()
    selectedCells = emptyMap()
    // Slots are handed out in list order, so the first listed member gets 0, the next 1, and so
    // on.
    members.forEach { slotFor(it.userId) }
  }

  /** Folds a fresh durable standing into its occupant, leaving everyone else untouched. */
  fun update(member: RoomMember) {
    // A member not already listed is not added here; only their presence changes.
    members = members.map { if (it.userId == member.userId) member else it }
    if (member.connected) connected = connected + member.userId else connected = connected - member.userId
  }

  /** Seats an occupant, replacing their entry if they are already listed, and marks them connected. */
  fun add(member: RoomMember) {
    members = if (members.any { it.userId == member.userId }) {
      members.map { if (it.userId == member.userId) member else it }
    } else {
      members + member
    }
    connected = connected + member.userId
    slotFor(member.userId)
  }

  /**
   * An occupant went idle without their seat being given up. Their seat and color slot stand;
   * their presence and cell selection lapse, and a fresh [member] snapshot (when one arrived)
   * replaces their entry. Without a snapshot their last-known entry is kept, marked disconnected.
   */
  fun markIdle(userId: String, member: RoomMember?) {
    connected = connected - userId
    selectedCells = selectedCells - userId
    members = members.map { m ->
      if (m.userId != userId) {
        m
      } else {
        // A fresh snapshot wins over the local entry. Otherwise only the connected flag flips.
        member ?: m.copy(connected = false)
      }
    }
  }

  /**
   * An occupant left the room, so strike them from the roster, its presence, and their cell
   * selection in one breath. Their color slot is freed so the palette stays stable for the
   * players who remain.
   */
  fun remove(userId: String) {
    members = members.filterNot { it.userId == userId }
    connected = connected - userId
    selectedCells = selectedCells - userId
    // Only this slot frees up; the others keep theirs, and the next arrival takes the lowest free
    // one.
    slots.remove(userId)
  }

  /** Replaces the member list with [scores]; presence, selections and color slots are left as they are. */
  fun replaceAll(scores: List<RoomMember>) {
    members = scores
  }

  /** Records (or moves) a peer's cell selection, keyed by their user id so one occupant has exactly one. */
  fun select(userId: String, row: Int, col: Int) {
    selectedCells = selectedCells + (userId to (row to col))
  }

  /** Fresh match: nobody has a cell highlighted yet. */
  fun clearSelections() {
    selectedCells = emptyMap()
  }

  /** A peer's selection with their stable [colorSlot], for the grid to tint. */
  data class PeerSelection(val row: Int, val col: Int, val colorSlot: Int)

  /**
   * The cells currently selected by the occupants present in the roster, each tagged
   * with their stable color slot.
   */
  fun peerSelections(): List<PeerSelection> = selectedCells.mapNotNull { (peer, cell) ->
    if (members.none { it.userId == peer }) return@mapNotNull null
    // Assigns a slot if this peer has none yet, for example after replaceAll brought in a new id.
    PeerSelection(cell.first, cell.second, slotFor(peer))
  }

  /** Their stable color slot for this match, handing out the lowest free one. */
  fun slotFor(userId: String): Int {
    // An existing slot is returned as is, which keeps a peer's color fixed for the match.
    slots[userId]?.let { return it }
    val taken = slots.values.toSet()
    // With maxPlayers 4 and slots {a=0, b=2}, the next id gets 1. Once all are taken, further ids
    // share slot 0.
    val slot = (0 until maxPlayers).firstOrNull { it !in taken } ?: 0
    slots[userId] = slot
    return slot
  }

  /** Empty the roster after the client leaves its room for good. */
  fun clear() {
    members = emptyList()
    localUserId = null
    connected = emptySet()
    slots.clear()
    selectedCells = emptyMap()
  }
}
