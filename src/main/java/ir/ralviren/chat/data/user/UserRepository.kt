package ir.ralviren.chat.data.user

class UserRepository(
    private val api: UserApi
) {
    /**
     * Returns only the user from the me() response and drops the wrapper; null when the reply
     * has none.
     */
    suspend fun currentUser(): MeUserDto? = api.me().user

    suspend fun logout() {
        api.logout()
    }
}
