/*
 * Stand-in for the native message-bus library, which can't be had here: a small working
 * replacement written from its callers in src/main/java/com/garrafen/messagebus/nativeif.
 *
 * Each bus is one POSIX shared memory object: the shared header, the client table, a ring of
 * message headers and a ring of message data. A robust process-shared mutex guards it, so a process
 * that dies holding the lock does not leave the bus locked; readers wait on a futex, in which a dead
 * waiter leaves no trace. A thread per open bus frees the slots of dead processes and tells the
 * presence listeners who came and went.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <linux/futex.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/random.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

#define MB_UUID_SIZE 16
#define MB_BUS_MAGIC 0x4d427573
#define MB_CLIENT_MAGIC 0x4d42636c
#define MB_MAX_LISTENERS 8
#define MB_TICK_NS 100000000L

// The layouts are those the Java mappings read with JNA's default alignment on 64-bit Linux.
typedef struct {
	uint8_t handle[8];
	char *name;
	size_t size;
	void *buffer;
	bool firstAccess;
} SharedMemory;

typedef struct {
	uint32_t magic, clientLen, clientCount, clientOffset, bufferLen, bufferOffset, writePosition, messageLen, messageOffset, messageIdx;
	uint8_t lockMutex[40];   // unused: a pthread mutex is larger than 40 bytes on some systems
	uint32_t lockMutexInit;
	union {
		uint8_t reserved[200];
		struct {
			pthread_mutex_t lock;
			uint64_t writeTotal;  // bytes written to the data ring since the bus was created
		};
	};
} MessageBusShared;

typedef struct {
	uint32_t magic;
	uint8_t uuid[MB_UUID_SIZE];
	uint32_t version;
	uint32_t readPosition;   // sequence number of the next message this client reads
	uint8_t messageEvent[89];
	uint32_t processId;
	uint8_t reserved[268];
} MessageBusClient;

typedef struct {
	uint32_t seqNum;
	uint8_t source[MB_UUID_SIZE];
	uint8_t destination[MB_UUID_SIZE];
	uint32_t length, offset, messageType, messageFlags;
	uint64_t start;          // writeTotal where the data begins, kept in the reserved bytes
	uint8_t reserved[88];
} MessageBusMessage;

typedef struct MessageBus MessageBus;
typedef void (*PresenceListener)(MessageBus *bus, const uint8_t *uuid, bool arrival);

typedef struct {
	pthread_t thread;
	pthread_mutex_t listenersLock;
	PresenceListener listeners[MB_MAX_LISTENERS];
	bool closing, snoop;
	int readers;
} BusPrivate;

struct MessageBus {
	SharedMemory *sharedMemory;
	MessageBusShared *shared;
	MessageBusClient *client;
	MessageBusClient *clientList;
	MessageBusMessage *messageList;
	uint8_t *buffer;
	BusPrivate *osPrivate;
};

_Static_assert(sizeof(MessageBus) == 56, "MessageBus layout");
_Static_assert(offsetof(SharedMemory, firstAccess) == 32 && sizeof(SharedMemory) >= 40, "SharedMemory layout");
_Static_assert(offsetof(MessageBusShared, lockMutexInit) == 80 && sizeof(MessageBusShared) >= 284, "MessageBusShared layout");
_Static_assert(offsetof(MessageBusClient, processId) == 120 && sizeof(MessageBusClient) == 392, "MessageBusClient layout");
_Static_assert(offsetof(MessageBusMessage, messageFlags) == 48 && sizeof(MessageBusMessage) == 152, "MessageBusMessage layout");

static const uint8_t NO_UUID[MB_UUID_SIZE];
static __thread char lastError[256];

static bool fail(const char *format, ...) {
	va_list args;
	va_start(args, format);
	vsnprintf(lastError, sizeof lastError, format, args);
	va_end(args);
	return false;
}

const char *message_bus_get_last_error(void) {
	return lastError;
}

static void bus_lock(MessageBusShared *s) {
	if (pthread_mutex_lock(&s->lock) == EOWNERDEAD) pthread_mutex_consistent(&s->lock);
}

// Lets go of the lock until bus_wake is called or a tick has passed.
static void bus_wait(MessageBusShared *s) {
	uint32_t seen = s->messageIdx;
	struct timespec tick = {0, MB_TICK_NS};
	pthread_mutex_unlock(&s->lock);
	syscall(SYS_futex, &s->messageIdx, FUTEX_WAIT, seen, &tick, NULL, 0);
	bus_lock(s);
}

// Wakes every thread in bus_wait: on every message, and when a bus closes or a reader leaves it.
static void bus_wake(MessageBusShared *s) {
	syscall(SYS_futex, &s->messageIdx, FUTEX_WAKE, INT_MAX, NULL, NULL, 0);
}

// Frees the slots of clients whose process has died; called with the lock held.
static void reap(MessageBus *bus) {
	for (uint32_t i = 0; i < bus->shared->clientLen; i++) {
		MessageBusClient *c = &bus->clientList[i];
		if (c->magic == MB_CLIENT_MAGIC && kill((pid_t) c->processId, 0) == -1 && errno == ESRCH) {
			c->magic = 0;
			bus->shared->clientCount--;
		}
	}
}

static void free_bus(MessageBus *bus) {
	munmap(bus->sharedMemory->buffer, bus->sharedMemory->size);
	free(bus->sharedMemory->name);
	free(bus->sharedMemory);
	free(bus->osPrivate);
	free(bus);
}

// Compares the client table with what it saw a tick before and tells the listeners the difference.
static void *watch_presence(void *arg) {
	MessageBus *bus = arg;
	BusPrivate *p = bus->osPrivate;
	uint32_t n = bus->shared->clientLen;
	uint8_t (*known)[MB_UUID_SIZE] = calloc(2 * n, MB_UUID_SIZE), (*seen)[MB_UUID_SIZE] = known + n;
	struct timespec tick = {0, MB_TICK_NS};

	while (nanosleep(&tick, NULL), !__atomic_load_n(&p->closing, __ATOMIC_RELAXED)) {
		bus_lock(bus->shared);
		reap(bus);
		for (uint32_t i = 0; i < n; i++) {
			MessageBusClient *c = &bus->clientList[i];
			memcpy(seen[i], c->magic == MB_CLIENT_MAGIC && c != bus->client ? c->uuid : NO_UUID, MB_UUID_SIZE);
		}
		pthread_mutex_unlock(&bus->shared->lock);

		pthread_mutex_lock(&p->listenersLock);
		for (uint32_t i = 0; i < n; i++) {
			if (!memcmp(seen[i], known[i], MB_UUID_SIZE)) continue;
			for (int l = 0; l < MB_MAX_LISTENERS; l++) {
				if (p->listeners[l] && memcmp(known[i], NO_UUID, MB_UUID_SIZE)) p->listeners[l](bus, known[i], false);
				if (p->listeners[l] && memcmp(seen[i], NO_UUID, MB_UUID_SIZE)) p->listeners[l](bus, seen[i], true);
			}
			memcpy(known[i], seen[i], MB_UUID_SIZE);
		}
		pthread_mutex_unlock(&p->listenersLock);
	}
	free(known);
	return NULL;
}

MessageBus *message_bus_open(const char *name, size_t bufferSize, size_t maxClients, size_t maxMessages) {
	if (!bufferSize || !maxClients || !maxMessages || (bufferSize | maxClients | maxMessages) > INT32_MAX) {
		fail("Message bus sizes must be positive: bufferSize=%zu, maxClients=%zu, maxMessages=%zu", bufferSize, maxClients, maxMessages);
		return NULL;
	}
	char path[256];
	snprintf(path, sizeof path, "/%s", name + (name[0] == '/'));
	size_t size = sizeof(MessageBusShared) + maxClients * sizeof(MessageBusClient) + maxMessages * sizeof(MessageBusMessage) + bufferSize;
	if (size > UINT32_MAX) {
		fail("Message bus of %zu bytes is too large", size);
		return NULL;
	}

	// Whoever creates the object sizes and initialises it; the others wait for both.
	int fd = shm_open(path, O_RDWR | O_CREAT | O_EXCL, 0666);
	bool first = fd >= 0;
	struct stat st = {0};
	if (first && ftruncate(fd, size) == 0) {
		st.st_size = size;
	} else if (!first && (fd = shm_open(path, O_RDWR, 0)) >= 0) {
		for (int tries = 0; fstat(fd, &st) == 0 && st.st_size == 0 && tries < 2000; tries++) usleep(1000);
	}
	MessageBusShared *s = st.st_size > 0 ? mmap(NULL, st.st_size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0) : MAP_FAILED;
	int error = errno;
	if (fd >= 0) close(fd);
	if (s == MAP_FAILED) {
		if (first) shm_unlink(path);
		fail("Unable to open shared memory %s: %s", path, strerror(error));
		return NULL;
	}

	MessageBus *bus = calloc(1, sizeof *bus);
	bus->sharedMemory = calloc(1, sizeof *bus->sharedMemory);
	bus->sharedMemory->name = strdup(path);
	bus->sharedMemory->size = st.st_size;
	bus->sharedMemory->buffer = s;
	bus->sharedMemory->firstAccess = first;
	bus->osPrivate = calloc(1, sizeof *bus->osPrivate);
	bus->shared = s;

	if (first) {
		pthread_mutexattr_t mutexAttr;
		pthread_mutexattr_init(&mutexAttr);
		pthread_mutexattr_setpshared(&mutexAttr, PTHREAD_PROCESS_SHARED);
		pthread_mutexattr_setrobust(&mutexAttr, PTHREAD_MUTEX_ROBUST);
		pthread_mutex_init(&s->lock, &mutexAttr);
		s->lockMutexInit = 1;
		s->clientLen = maxClients;
		s->clientOffset = sizeof *s;
		s->messageLen = maxMessages;
		s->messageOffset = s->clientOffset + maxClients * sizeof(MessageBusClient);
		s->bufferLen = bufferSize;
		s->bufferOffset = s->messageOffset + maxMessages * sizeof(MessageBusMessage);
		__atomic_store_n(&s->magic, MB_BUS_MAGIC, __ATOMIC_RELEASE);
	}
	for (int tries = 0; __atomic_load_n(&s->magic, __ATOMIC_ACQUIRE) != MB_BUS_MAGIC && tries < 2000; tries++) usleep(1000);
	if (s->magic != MB_BUS_MAGIC) {
		fail("Shared memory %s is not a message bus", path);
		free_bus(bus);
		return NULL;
	}
	bus->clientList = (MessageBusClient *) ((uint8_t *) s + s->clientOffset);
	bus->messageList = (MessageBusMessage *) ((uint8_t *) s + s->messageOffset);
	bus->buffer = (uint8_t *) s + s->bufferOffset;

	bus_lock(s);
	reap(bus);
	for (uint32_t i = 0; i < s->clientLen && !bus->client; i++) {
		if (bus->clientList[i].magic != MB_CLIENT_MAGIC) bus->client = &bus->clientList[i];
	}
	if (bus->client) {
		MessageBusClient *c = bus->client;
		memset(c, 0, sizeof *c);
		getrandom(c->uuid, MB_UUID_SIZE, 0);
		c->processId = getpid();
		c->readPosition = s->messageIdx;
		c->magic = MB_CLIENT_MAGIC;
		s->clientCount++;
	}
	pthread_mutex_unlock(&s->lock);
	if (!bus->client) {
		fail("No free client slot on message bus %s (%u clients)", path, s->clientLen);
		free_bus(bus);
		return NULL;
	}

	pthread_mutex_init(&bus->osPrivate->listenersLock, NULL);
	pthread_create(&bus->osPrivate->thread, NULL, watch_presence, bus);
	return bus;
}

bool message_bus_close(MessageBus *bus) {
	MessageBusShared *s = bus->shared;
	BusPrivate *p = bus->osPrivate;

	bus_lock(s);
	__atomic_store_n(&p->closing, true, __ATOMIC_RELAXED);
	bus->client->magic = 0;
	bool last = --s->clientCount == 0;
	bus_wake(s);
	while (p->readers > 0) bus_wait(s);
	pthread_mutex_unlock(&s->lock);

	pthread_join(p->thread, NULL);
	pthread_mutex_destroy(&p->listenersLock);
	if (last) shm_unlink(bus->sharedMemory->name);
	free_bus(bus);
	return true;
}

bool message_bus_send(MessageBus *bus, const uint8_t *dest, const void *buffer, size_t length) {
	MessageBusShared *s = bus->shared;
	if (length > s->bufferLen) return fail("Message of %zu bytes is longer than the message bus buffer of %u bytes", length, s->bufferLen);

	bus_lock(s);
	// Data is never split: when it doesn't fit before the end of the ring, it starts again at 0.
	uint32_t at = s->writeTotal % s->bufferLen;
	if (at + length > s->bufferLen) {
		s->writeTotal += s->bufferLen - at;
		at = 0;
	}
	MessageBusMessage *m = &bus->messageList[s->messageIdx % s->messageLen];
	memset(m, 0, sizeof *m);
	m->seqNum = s->messageIdx++;
	memcpy(m->source, bus->client->uuid, MB_UUID_SIZE);
	memcpy(m->destination, dest ? dest : NO_UUID, MB_UUID_SIZE);
	m->length = length;
	m->offset = at;
	m->start = s->writeTotal;
	memcpy(bus->buffer + at, buffer, length);
	s->writeTotal += length;
	s->writePosition = s->writeTotal % s->bufferLen;
	bus_wake(s);
	pthread_mutex_unlock(&s->lock);
	return true;
}

bool message_bus_recv(MessageBus *bus, MessageBusMessage *msg, void *buffer, size_t length) {
	MessageBusShared *s = bus->shared;
	MessageBusClient *c = bus->client;
	BusPrivate *p = bus->osPrivate;
	bool received = false;

	bus_lock(s);
	p->readers++;
	while (!p->closing && !received) {
		// Headers that were overwritten are lost to a client that fell that far behind.
		if (s->messageIdx - c->readPosition > s->messageLen) c->readPosition = s->messageIdx - s->messageLen;
		if (c->readPosition == s->messageIdx) {
			bus_wait(s);
			continue;
		}
		MessageBusMessage *m = &bus->messageList[c->readPosition++ % s->messageLen];
		bool overwritten = s->writeTotal - m->start > s->bufferLen;
		bool forMe = !memcmp(m->destination, NO_UUID, MB_UUID_SIZE) || !memcmp(m->destination, c->uuid, MB_UUID_SIZE) || p->snoop;
		if (overwritten || !forMe || !memcmp(m->source, c->uuid, MB_UUID_SIZE)) continue;
		if (m->length > length) {
			fail("Message of %u bytes is longer than the read buffer of %zu bytes", m->length, length);
			break;
		}
		*msg = *m;
		memcpy(buffer, bus->buffer + m->offset, m->length);
		received = true;
	}
	if (p->closing) {
		if (!received) fail("Message bus closed");
		bus_wake(s);
	}
	p->readers--;
	pthread_mutex_unlock(&s->lock);
	return received;
}

bool message_bus_client_active(MessageBus *bus, const uint8_t *uuid) {
	bool active = false;
	bus_lock(bus->shared);
	for (uint32_t i = 0; i < bus->shared->clientLen && !active; i++) {
		active = bus->clientList[i].magic == MB_CLIENT_MAGIC && !memcmp(bus->clientList[i].uuid, uuid, MB_UUID_SIZE);
	}
	pthread_mutex_unlock(&bus->shared->lock);
	return active;
}

void message_bus_set_snoop(MessageBus *bus, bool snoop) {
	bus->osPrivate->snoop = snoop;
}

// Replaces the first listener equal to from with to: adds when from is NULL, removes when to is.
static void replace_listener(MessageBus *bus, PresenceListener from, PresenceListener to) {
	BusPrivate *p = bus->osPrivate;
	pthread_mutex_lock(&p->listenersLock);
	for (int l = 0; l < MB_MAX_LISTENERS; l++) {
		if (p->listeners[l] == from) {
			p->listeners[l] = to;
			break;
		}
	}
	pthread_mutex_unlock(&p->listenersLock);
}

void message_bus_add_presence_listener(MessageBus *bus, PresenceListener listener) {
	replace_listener(bus, NULL, listener);
}

void message_bus_remove_presence_listener(MessageBus *bus, PresenceListener listener) {
	replace_listener(bus, listener, NULL);
}
