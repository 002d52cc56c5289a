package unnamed;

/* ResourceKey - 等待某个 url 的请求者, 只作 Hashtable 的 key 用 */
final class ResourceKey {
}
